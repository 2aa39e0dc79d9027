/*
 * Drives a podcast episode list screen: it builds or loads a playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and lets the user play, stream, download, share or inspect each
 * episode. Playback goes through a bound AudioService and downloads through a bound
 * AudioCacheService; commands are mostly sent as startService intents, while the bound references
 * answer queries about state. Loading, expanding and saving the playlist are delegated to
 * Podcast30264_PlaylistManager, whose local broadcasts PlaylistManagerReceiver turns into a new
 * playlist, a sync with the service and an adapter refresh. onStart binds the services and
 * registers four local receivers, and onStop saves state and releases them again. CacheRefreshTask
 * reconciles the cache service's records with files on disk and with current playback whenever
 * either service connects or a cache file is loaded.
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
import android.content.res.AssetFileDescriptor;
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
 * Serves as its own click listener for the transport buttons and as PlaylistAdapter's
 * episode-click and context-menu listener, which is why setupList passes this three times to the
 * adapter constructor.
 */
public class Podcast30264 extends MivorioActivity implements
		View.OnClickListener, PlaylistAdapter.EpisodeClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * Set to true in the static initializer; when false, onCreateItemContextMenu offers no
	 * download entries for uncached remote items.
	 */
	private static boolean downloadEnabled;
	/**
	 * Used to look up the screen's name through ActivityIdResolver when share text has nothing
	 * better to say.
	 */
	int activityId;
	private AudioService audioService;
	/**
	 * Compared against a stream uri by isNewHtml; it is restored from and saved under the bundle
	 * key LastBad7Html.
	 */
	volatile String lastHtml;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop.
	 */
	private boolean serviceBound;
	/**
	 * Marks a bind to AudioService as requested; together with serviceBound it keeps onStart and
	 * playTrack from binding twice and tells onStop that an unbind is due even before the
	 * connection arrives.
	 */
	private boolean serviceStarted;
	private boolean cacheServiceBound;
	/**
	 * Same role for the cache service as serviceStarted has for the audio service.
	 */
	private boolean cacheStartRequested;
	private boolean retainedForConfig;
	/**
	 * True when Playlist.isExpandable reports that the track resource arrays need expansion; such
	 * a playlist is loaded, expanded and saved through Podcast30264_PlaylistManager instead of
	 * being built in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks setupList or the audio connection to start track 0; onCreate resets it to false, and
	 * whichever of them acts on it clears it.
	 */
	private boolean pendingAutoPlay;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made while refreshMenuItem did not exist yet;
	 * onCreateOptionsMenu starts the spinner once the item is found.
	 */
	private boolean refreshSpinnerOn;
	/**
	 * Keeps the refresh entry in the options menu; when false, onCreateOptionsMenu removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * These three flags gate context menu groups 1, 2 and 3 in onContextItemSelected; the
	 * constructor sets all three to false.
	 */
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	private boolean shareEnabled;
	private boolean shareVisible;
	/**
	 * A ringtone request carried across the confirm dialog, the write-settings screen and the
	 * permission prompt. pendingType holds the kind 1 to 3 and also serves as the permission
	 * request code; -1 in both fields means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private int toolbarColor;
	private String statusText;
	private Playlist playlist;
	private CacheSnapshot cacheSnapshot;
	/**
	 * Refreshed from PodcastPreferences.getDefaultPlayMode on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast;
	private int sentinelA;
	private int sentinelB;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one CacheRefreshTask is kept; each restart cancels the previous task first, and
	 * onStop cancels it.
	 */
	private Podcast30264.CacheRefreshTask cacheTask;
	private boolean blinkOn;
	/**
	 * True while track info dialog 2 is open; its OK and cancel handlers reset it, and it is saved
	 * so a recreated screen knows the dialog was up.
	 */
	boolean trackInfoShowing;
	private View trackInfoView;
	/**
	 * Section texts for dialog 2; onPrepareDialog hides any section whose text is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the dialog's ScrollView, captured in onSaveInstanceState and reapplied by
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched behind progress dialog 3; saved as GettingTrackInfo, and
	 * when present after recreation onCreate asks for the playlist with an age limit of 0.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata task; the progress dialog's cancel handler and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	private static MivorioActivity.ActivityHelper parentChecker;
	/**
	 * Used to post dialog work so that it runs after the current dialog callback has returned.
	 */
	private final Handler handler;
	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int displayRotation;
	/**
	 * Track index from the AutoPlayTrack launch extra, read on a fresh start only; consumed by
	 * whichever of setupList or the audio connection first sees both a playlist and a service.
	 */
	private int autoPlayTrack;
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	/**
	 * Toggles the elapsed-time view on each run, making the time blink.
	 */
	private BlinkTimer blinkRunner;
	/**
	 * Updates the seek bar and elapsed time once per run and reposts itself after 1000 ms while
	 * the service reports playing.
	 */
	private Runnable progressUpdater;

	/**
	 * Builds share text for one item: the title, then album, artist and date in parentheses
	 * separated by commas, then a space and the item's uri, all placed into R.string.listening_to.
	 * Example: title Ep 5, album Talks, no artist, and a year x for which DateParser.parse returns
	 * null gives Ep 5 (Talks, x) followed by the uri. With no title, only the uri is used; with
	 * neither, the format receives an empty string.
	 */
	private String buildNowPlayingText(AudioItem withItem) {
		String result = "";
		if (withItem != null) {
			String title = withItem.title;
			if (title != null && title.length() > 0) {
				String album = withItem.album;
				String artist = withItem.artist;
				String year = withItem.date;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses are added only when at least one detail exists, so a title without
				// details stays bare.
				if (hasAlbum || hasArtist || hasYear) {
					String extra = title + " (";
					if (hasAlbum) {
						extra = extra + album;
						if (hasArtist) {
							extra = extra + ", " + artist;
						}

						// The date is shown with abbreviated names and date fields only, in the
						// context's locale; when DateParser.parse yields null, the stored text is
						// used unchanged.
						if (hasYear) {
							Date date = DateParser.parse(year);
							extra = extra
									+ ", "
									+ (date != null ? DateUtils.formatDateTime(
											this,
											date.getTime(),
											DateUtils.FORMAT_ABBREV_ALL
													| DateUtils.FORMAT_SHOW_DATE) : year);
						}
					} else if (hasArtist) {
						extra = extra + artist;
						if (hasYear) {
							Date date = DateParser.parse(year);
							extra = extra
									+ ", "
									+ (date != null ? DateUtils.formatDateTime(
											this,
											date.getTime(),
											DateUtils.FORMAT_ABBREV_ALL
													| DateUtils.FORMAT_SHOW_DATE) : year);
						}
					} else if (hasYear) {
						// No leading comma here, because the date is the first detail inside the
						// parentheses.
						Date date = DateParser.parse(year);
						extra = extra
								+ (date != null ? DateUtils.formatDateTime(this,
										date.getTime(),
										DateUtils.FORMAT_ABBREV_ALL
												| DateUtils.FORMAT_SHOW_DATE) : year);
					}

					extra = extra + ")";
					title = extra;
				}

				if (title.length() > 0) {
					title = title + " ";
				}

				String filename = withItem.uri;
				result = title + filename;
			} else {
				String fileName = withItem.uri;
				if (fileName != null && fileName.length() > 0) {
					result = withItem.uri;
				}
			}
		}

		return this.getString(
				R.string.listening_to, result);
	}

	/**
	 * Second step of setting a ringtone, after write-settings access: it needs
	 * WRITE_EXTERNAL_STORAGE. Kinds 1, 2 and 3 map to ringtone types 1, 2 and 4, which
	 * ringtoneTypeLabel names ringtone, notification and alarm. When the permission is missing,
	 * the request is stored and the user is asked, and onRequestPermissionsResult finishes with
	 * the same mapping. The pending fields stay set only while a dialog or prompt is still open.
	 */
	private void applyRingtoneOrPermission(int type, int selectedTrack) {
		this.pendingType = type;
		this.pendingTrackIndex = selectedTrack;
		// 0 is PackageManager.PERMISSION_GRANTED, so this branch runs while storage access is
		// still missing.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			// When the platform says a rationale should be shown, the confirm dialog explains
			// first, and only its OK button leads to the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE; any
						// other value is treated as a refusal.
						switch (which) {
							case -2 :
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
							case -1 :
								// pendingType doubles as the request code, which
								// onRequestPermissionsResult matches as 1, 2 or 3.
								ActivityCompat.requestPermissions(Podcast30264.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
								break;
							default :
								pendingType = -1;
								pendingTrackIndex = -1;
						}

					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Podcast30264.this.pendingType = -1;
						Podcast30264.this.pendingTrackIndex = -1;
					}
				};
				this.showConfirmDialog(this
						.getString(R.string.file_save_permission_request),
						listener, cancelListener);
				return;
			}

			// Without a rationale the prompt appears at once, again with the request kind as its
			// code.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			return;
		}

		// The permission is already held, so the request runs now with pendingTrackIndex, which
		// was just set from selectedTrack; kind 3 becomes ringtone type 4.
		switch (type) {
			case 1 :
				this.setAsRingtone(this.pendingTrackIndex, 1);
				break;
			case 2 :
				this.setAsRingtone(this.pendingTrackIndex, 2);
				break;
			case 3 :
				this.setAsRingtone(this.pendingTrackIndex, 4);
		}

		// Clearing here means a later onActivityResult or permission callback finds nothing
		// pending.
		this.pendingType = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	/**
	 * Asks Podcast30264_PlaylistManager to load Podcast30264_playlist.json; the argument travels
	 * as the manager's MAX_AGE_MILLISECS extra. The reply arrives as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
	 */
	private void requestPlaylistLoad(long minAge) {
		Intent intent = new Intent(
				"com.mivorio.dev381207.app648057.Podcast30264.PlaylistManager.action.LOAD",
				null, this, Podcast30264_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME",
				"Podcast30264_playlist.json");
		intent.putExtra(
				"com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS",
				minAge);
		this.startService(intent);
	}

	/**
	 * Checks storage, playlist, item and stream type, ending each failure in a long toast, then
	 * hands the item, the playlist folder and the type to SetRingtoneService. ringtoneType must be
	 * 1, 2 or 4, because ringtoneTypeLabel throws IllegalArgumentException for other values on the
	 * error paths that call it.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		int result = 0;
		// Only the state string mounted counts as usable, so read-only media is rejected as well.
		String error = Environment.getExternalStorageState();
		if (!"mounted".equals(error)) {
			Toast.makeText(
					this,
					this.getString(
							R.string.unable_to_set_no_external_storage,
							this.ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		} else if (this.playlist == null) {
			Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		} else {
			// An out-of-range index gives null, which is reported below instead of throwing.
			AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist
					.getItem(trackIndex) : null;
			if (item == null) {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
			} else if (item.type.isLiveStream()) {
				// A live stream has no fixed file that could become a sound.
				Toast.makeText(
						this,
						this.getString(
								R.string.unable_to_set_live_stream,
								this.ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			} else {
				// getPhoneType() returning 0 is TelephonyManager.PHONE_TYPE_NONE; result then
				// flags a device without a phone radio.
				TelephonyManager telephony = (TelephonyManager) this
						.getSystemService("phone");
				// a device without telephony cannot take a ringtone
				if (telephony != null && telephony.getPhoneType() == 0) {
					result = 1;
				}

				// The flag blocks only ringtone type 1; notification and alarm sounds still go
				// ahead on such devices.
				if (result != 0 && ringtoneType == 1) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					Intent service = new Intent(this, SetRingtoneService.class);
					service.putExtra(
							"com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_ITEM",
							item);
					service.putExtra(
							"com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_FOLDER",
							this.playlist.folder);
					service.putExtra(
							"com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					this.startService(service);
				}
			}
		}

	}

	@Override
	public final void onEpisodeClick(int trackIndex) {
		// Negative indexes are ignored.
		if (trackIndex < 0) {
			return;
		}

		// CLEAR_TOP closes any activities above an existing Podcast30264_Episode in the task
		// instead of stacking another copy on top.
		Intent intent = new Intent(this, Podcast30264_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		// The full playlist is handed over through the manager's setCurrentPlaylist; the intent
		// carries only the index.
		Podcast30264_PlaylistManager.setCurrentPlaylist(this.playlist);
		// The launch is not started here but passed to AdLoader.showInterstitial, wrapped in an
		// ActivityLauncher.
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Builds the long-press menu for one row. Each entry's group id names the action handled by
	 * onContextItemSelected, and its item id is the row position. Without a bound cache service
	 * only share and track info appear. Remote items that are neither local nor cached get
	 * download, cancel, stream, pause, stop and rewind entries chosen by cache state; all other
	 * rows get play, pause, stop, rewind and delete chosen by the playlist's playbackState.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.cacheService != null) {
				// isCurrent needs the service to hold this playlist and the row to be its current
				// index; pause, stop and the service's position apply only then.
				boolean isCurrent = this.audioService != null
						&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(position);
				if (item != null && item.isRemote() && !item.isLocalFile()
						&& !this.cacheService.isCached(item.uri)) {
					// Download entries are hidden while the item is queued, downloading,
					// downloaded or playing; download-and-play is hidden while it streams as well.
					if (downloadEnabled) {
						CacheItem.CacheState state = this.cacheService.getStatus(item.uri);
						if (state != CacheItem.CacheState.QUEUED
								&& state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED
								&& state != CacheItem.CacheState.PLAYING) {
							if (this.cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
								menu.add(11, position, 0,
										R.string.audio_context_menu_download_and_play);
							}

							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}

					if (this.cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}

					// Stream is offered unless the item is already streaming, downloading,
					// downloaded or playing, so states such as QUEUED, PAUSED and STOPPED still
					// allow it.
					CacheItem.CacheState streamState = this.cacheService.getStatus(item.uri);
					if (streamState != CacheItem.CacheState.STREAMING
							&& streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED
							&& streamState != CacheItem.CacheState.PLAYING) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}

					if (isCurrent && this.audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}

					if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (this.cacheService.getDownloadProgress(item.uri) > 0) {
						// For a row that is not current, rewind appears when getDownloadProgress
						// reports more than 0; case 18 then resets that value with setProgress2.
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					// Local or cached rows follow the playbackState recorded on the playlist
					// rather than querying the service.
					AudioService.PlaybackState state = this.playlist.playbackState;
					// Play is offered on each row except the current one while it is Playing.
					if (!isCurrent || state != AudioService.PlaybackState.Playing) {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}

					if (isCurrent) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}

						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}

						if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (this.cacheService.getDownloadProgress(item.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}

					// Delete appears only for items the cache service reports as cached.
					if (item != null && this.cacheService.isCached(item.uri)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Share and track info are added for each valid row, with or without a cache service.
			if (this.shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	/**
	 * Request code 50 comes from the write-settings screen opened by requestWriteSettings. On
	 * return the setting is checked again: if access is now granted and a request is pending, the
	 * storage permission step follows; otherwise the pending request is dropped. Case 50 has no
	 * break, so control continues into the default branch and the superclass also receives it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
			case 50 :
				if (this.canWriteSettings()) {
					if (this.pendingType != -1 && this.pendingTrackIndex != -1) {
						this.applyRingtoneOrPermission(this.pendingType,
								this.pendingTrackIndex);
					}
				} else {
					this.pendingType = -1;
					this.pendingTrackIndex = -1;
				}
			default :
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport and mode buttons by view id. Play, pause and stop need the bound
	 * service and are sent as startService intents built from the service's own action strings.
	 * Prev and next fall back to moving the local playlist index when the service plays something
	 * else, and shuffle and repeat change this playlist's modes.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					// The service is given this playlist first, so the TRACK_INDEX extra refers to
					// it; with no playlist the index defaults to 0.
					this.audioService.setPlaylist(this.playlist);
					// Player type 2 is set on the service and repeated in the PLAYER_TYPE extra;
					// it is the value this screen uses throughout.
					this.audioService.playerType = 2;
					Intent intent = new Intent(
							this.audioService.getPlayAction(), null, this,
							this.audioService.getClass());
					int track = this.playlist != null
							? this.playlist
									.getCurrentIndex()
							: 0;
					intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX",
							track);
					intent.putExtra(
							"com.mivorio.dev381207.app648057.extra.PLAYER_TYPE",
							2);
					this.startService(intent);
					eventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(
							this.audioService.getPauseAction(), null, this,
							this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(
							this.audioService.getStopAction(), null, this,
							this.audioService.getClass()));
				}
			} else {
				if (id == R.id.prev) {
					// With the service on this playlist the service moves the track; otherwise
					// only the playlist's index changes and the list is redrawn.
					if (this.isPlaylistActive()) {
						this.startService(new Intent(
								this.audioService.getPreviousAction(), null, this,
								this.audioService.getClass()));
					} else if (this.playlist != null) {
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}

					return;
				}

				if (id == R.id.next) {
					if (this.isPlaylistActive()) {
						this.startService(new Intent(
								this.audioService.getNextAction(), null, this,
								this.audioService.getClass()));
					} else if (this.playlist != null) {
						this.playlist
								.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = this.recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}

					return;
				}

				if (id == R.id.indicator_shuffle) {
					// Toggles between SEQUENTIAL and SHUFFLE on this playlist. The current order
					// comes from playbackOrder, so with no playlist it reads the service's mode
					// and then changes nothing but still shows the toast.
					if (this.playbackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
						Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						if (this.playlist != null) {
							this.playlist.shuffleMode = shuffleMode;
						}
						Toast.makeText(this,
								this.getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT)
								.show();
					} else {
						Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						if (this.playlist != null) {
							this.playlist.shuffleMode = shuffleMode;
						}
						Toast.makeText(this,
								this.getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT)
								.show();
					}

					return;
				}

				if (id == R.id.indicator_repeat) {
					// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a short toast
					// at each step; without a playlist the cycle starts from OFF.
					Playlist.RepeatMode repeatMode = this.playlist != null
							? this.playlist.repeatMode
							: Playlist.RepeatMode.OFF;
					switch (repeatMode) {
						case OFF :
							this.setRepeatMode(
									Playlist.RepeatMode.ONE_TRACK,
									this.getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK :
							this.setRepeatMode(
									Playlist.RepeatMode.ALL_TRACKS,
									this.getString(R.string.repeating_all_songs));
							return;
						case ALL_TRACKS :
							this.setRepeatMode(
									Playlist.RepeatMode.OFF,
									this.getString(R.string.repeat_is_off));
							return;
					}

					return;
				}
			}

		}
	}

	/**
	 * Dispatches by menu group using the ids added in onCreateItemContextMenu. The item id is
	 * the playlist index. Ringtone groups 1 to 3 first need write-settings access, then storage
	 * permission. Unhandled cases fall to the return true at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int menuId = item.getItemId();
		// Item id -1 carries no row position, so the superclass handles it.
		if (menuId == -1) {
			return super.onContextItemSelected(item);
		} else {
			switch (item.getGroupId()) {
				case 1 :
					if (this.ringtoneAllowed) {
						if (this.canWriteSettings()) {
							this.applyRingtoneOrPermission(1, menuId);
						} else {
							// The dialog and the settings screen keep the request in pendingType
							// and pendingTrackIndex until onActivityResult picks it up.
							this.requestWriteSettings(1, menuId);
						}

						return true;
					}
					break;
				case 2 :
					if (this.notificationAllowed) {
						if (this.canWriteSettings()) {
							this.applyRingtoneOrPermission(2, menuId);
						} else {
							this.requestWriteSettings(2, menuId);
						}

						return true;
					}
					break;
				case 3 :
					if (this.alarmAllowed) {
						if (this.canWriteSettings()) {
							this.applyRingtoneOrPermission(3, menuId);
						} else {
							this.requestWriteSettings(3, menuId);
						}

						return true;
					}
					break;
				case 4 :
					// The text comes from buildNowPlayingText for the chosen row, with the
					// screen's name as fallback when it is empty.
					if (this.shareEnabled) {
						Intent shareIntent = null;
						if (this.playlist != null) {
							AudioItem remoteItem = this.playlist
									.getItem(menuId);
							if (remoteItem != null) {
								String shareText = this
										.buildNowPlayingText(remoteItem);
								if (shareText.length() == 0) {
									shareText = this
											.getString(
													R.string.listening_to,
													ActivityIdResolver.getActivityName(this, activityId));
								}

								shareIntent = new Intent("android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent.putExtra(
										"android.intent.extra.TEXT",
										shareText);
							} else {
								Toast.makeText(
										this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
						}

						if (shareIntent != null) {
							this.startActivity(shareIntent);
							return true;
						}
					}
					break;
				case 6 :
					// Stores the row's item and shows progress dialog 3; onPrepareDialog starts
					// the fetch for pendingTrackInfoItem, and showTrackInfoDialog later replaces
					// the progress dialog with dialog 2.
					if (this.playlist != null) {
						AudioItem remoteItem = this.playlist
								.getItem(menuId);
						if (remoteItem != null) {
							remoteItem.type.isLiveStream();
							this.pendingTrackInfoItem = remoteItem;
							this.showDialog(3);
						}
					}

					return true;
				case 11 :
					// Download and play: a PendingIntent for this row's PLAY command is built with
					// a fresh IdGenerator request code and given to the cache service, directly
					// when it is bound, otherwise through a DOWNLOAD intent carrying the AUTOPLAY
					// extras.
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist
								.getItem(menuId);
						if (audioItem != null && audioItem.isRemote()
								&& !audioItem.type.isLiveStream()) {
							int requestCode = IdGenerator.nextId();
							PendingIntent playIntent = createPlayIntent(
									this, this.playlist, menuId,
									audioItem.title, requestCode);
							if (playIntent != null) {
								if (this.cacheService != null) {
									this.cacheService
											.startDownload(audioItem.uri, false, true, playIntent);
								} else {
									Intent downloadServiceIntent = new Intent(
											"com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD",
											null, this.getApplicationContext(),
											AudioCacheService.class);
									downloadServiceIntent
											.putExtra(
													"com.mivorio.dev381207.app648057.extra.FROM_URI",
													audioItem.uri);
									downloadServiceIntent
											.putExtra(
													"com.mivorio.dev381207.app648057.extra.AUTOPLAY",
													true);
									downloadServiceIntent
											.putExtra(
													"com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT",
													playIntent);
									this.startService(downloadServiceIntent);
								}

								eventName();
								this.getActivityTitleForAnalytics();
								return true;
							}

							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
				case 12 :
					// Plain download: the same two routes as case 11, but with autoplay off and no
					// play intent.
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist
								.getItem(menuId);
						if (audioItem != null && audioItem.isRemote()
								&& !audioItem.type.isLiveStream()) {
							if (this.cacheService != null) {
								this.cacheService.download(
										audioItem.uri, false);
							} else {
								Intent downloadServiceIntent = new Intent(
										"com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(),
										AudioCacheService.class);
								downloadServiceIntent
										.putExtra(
												"com.mivorio.dev381207.app648057.extra.FROM_URI",
												audioItem.uri);
								downloadServiceIntent
										.putExtra(
												"com.mivorio.dev381207.app648057.extra.AUTOPLAY",
												false);
								this.startService(downloadServiceIntent);
							}

							return true;
						}
					}
					break;
				case 13 :
					if (this.playlist != null && this.cacheService != null) {
						AudioItem audioItem = this.playlist
								.getItem(menuId);
						if (audioItem != null) {
							this.cacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;
				case 14 :
				// Stream and play share playTrack, which also sends the stored position as
				// SEEK_TO.
				case 15 :
					this.playTrack(menuId);
					eventName();
					this.getActivityTitleForAnalytics();
					return true;
				case 16 :
					// Pause and stop act only on the current row of the playlist the service is
					// playing; setActive(true) is called before the command goes out.
					if (this.audioService != null && this.playlist != null
							&& this.isPlaylistActive()
							&& this.playlist.isCurrentIndex(menuId)) {
						this.audioService.playerType = 2;
						this.audioService.setActive(true);
						Intent pauseIntent = new Intent(
								this.audioService.getPauseAction(), null, this,
								this.audioService.getClass());
						this.startService(pauseIntent);
						return true;
					}
					break;
				case 17 :
					if (this.audioService != null && this.playlist != null
							&& this.isPlaylistActive()
							&& this.playlist.isCurrentIndex(menuId)) {
						this.audioService.playerType = 2;
						this.audioService.setActive(true);
						Intent stopIntent = new Intent(
								this.audioService.getStopAction(), null, this,
								this.audioService.getClass());
						this.startService(stopIntent);
						return true;
					}
					break;
				case 18 :
					// Rewinding the current row seeks the service to 0 and clears the stored
					// position; for any other row only the stored position is cleared. The list is
					// then redrawn so rows show the change.
					if (this.audioService != null && this.playlist != null) {
						boolean rewound = false;
						if (this.isPlaylistActive()
								&& this.playlist.isCurrentIndex(menuId)) {
							this.audioService.playerType = 2;
							this.audioService.setActive(true);
							this.audioService.seekTo(0);
							if (this.cacheService != null) {
								this.cacheService.setProgress2(this.playlist.getUri(menuId), 0);
							}

							rewound = true;
						} else if (this.cacheService != null) {
							this.cacheService.setProgress2(this.playlist.getUri(menuId),
									0);
							rewound = true;
						}

						if (rewound) {
							RecyclerView.Adapter adapter = this.recyclerView
									.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				case 19 :
					// Deletes the cached file through the bound service, or with a DELETE intent
					// when it is not bound; the later DELETED broadcast shows a toast for rows of
					// this playlist.
					if (this.playlist != null) {
						AudioItem remoteItem = this.playlist
								.getItem(menuId);
						if (remoteItem != null) {
							if (this.cacheService != null) {
								this.cacheService.deleteCachedFile(remoteItem.uri);
								return true;
							}

							Intent deleteIntent = new Intent(
									"com.mivorio.dev381207.app648057.AudioCache.action.DELETE",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							deleteIntent
									.putExtra(
											"com.mivorio.dev381207.app648057.extra.FROM_URI",
											remoteItem.uri);
							this.startService(deleteIntent);
							return true;
						}
					}
					break;
				default :
					return super.onContextItemSelected(item);
			}

			return true;
		}
	}

	/**
	 * First step of a ringtone request when Settings.System.canWrite is false. It stores the
	 * request; OK in the confirm dialog opens the MANAGE_WRITE_SETTINGS screen with request code
	 * 50, while cancel, back or any other button clears the pending fields.
	 */
	private void requestWriteSettings(final int type, final int selectedTrack) {
		this.pendingType = type;
		this.pendingTrackIndex = selectedTrack;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case -2 :
						Podcast30264.this.pendingType = -1;
						Podcast30264.this.pendingTrackIndex = -1;
						break;
					case -1 :
						Intent startIntent = new Intent(
								"android.settings.action.MANAGE_WRITE_SETTINGS");
						// The package: uri opens the settings screen directly on this app's entry.
						startIntent.setData(Uri
								.parse("package:com.mivorio.dev381207.app648057"));
						Podcast30264.this.startActivityForResult(
								startIntent, 50);
						break;
					default :
						Podcast30264.this.pendingType = -1;
						Podcast30264.this.pendingTrackIndex = -1;
				}

			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Podcast30264.this.pendingType = -1;
				Podcast30264.this.pendingTrackIndex = -1;
			}
		};
		this.showConfirmDialog(
				this.getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which value; the cancel
	 * listener covers back presses and touches outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Sets up the list, restores dialog, status and refresh state from the bundle, then decides
	 * where the playlist comes from. With the playlist manager idle, an expandable playlist is
	 * requested from it, and a fixed one is built from resource arrays at once. With the manager
	 * busy, its broadcast will deliver the playlist and only the refresh flags are set here. The
	 * ad banner and the display rotation come last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Podcast30264_activity_title);
		this.recyclerView = (RecyclerView) this
				.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		// activityId starts at -1 (unresolved) and is looked up only once per instance.
		if (this.activityId == -1) {
			this.activityId = ActivityIdResolver.resolve(this);
		}

		boolean showingTrackInfo = false;
		// Restored values let a recreated screen reopen track info, keep its status text and
		// resume the refresh spinner.
		if (savedInstanceState != null) {
			this.trackInfoShowing = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			showingTrackInfo = this.trackInfoShowing;
			this.lastHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A fetch in progress counts as showing track info, which selects the zero age limit
			// below.
			if (this.pendingTrackInfoItem != null) {
				showingTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setStatusText(this.statusText);
			}

			this.refreshSpinnerOn = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		// Launch extras are read on a fresh start only, so a recreated screen does not pick up
		// AutoPlayTrack a second time.
		if (intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.pendingAutoPlay = false;
		// When the manager is already loading or expanding, no second request is sent; its
		// broadcast will bring the playlist.
		if (!Podcast30264_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist
					.isExpandable(this,
							R.array.Podcast30264_track_types,
							R.array.Podcast30264_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// The age limit is 0 when track info was showing, otherwise 86,400,000 ms, which
				// is 24 × 60 × 60 × 1000, one day.
				long minAge = this.trackInfoShowing || showingTrackInfo
						? 0L
						: 86400000L;
				this.requestPlaylistLoad(minAge);
			} else {
				// A non-expandable playlist is built here from the four track resource arrays with
				// a fixed id, repeat OFF and the current shuffle order, then shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
						this);
				builder.id = "Podcast30264/podcast_playlist_648057_381207_30264";
				Playlist.PlaylistBuilder builder2 = builder
						.addTracks(this,
								R.array.Podcast30264_track_files,
								R.array.Podcast30264_track_titles,
								R.array.Podcast30264_track_descriptions,
								R.array.Podcast30264_track_types);
				builder2.origin = Playlist.PlaylistOrigin.MANUAL;
				builder2.shuffleMode = this.playbackOrder();
				builder2.repeatMode = Playlist.RepeatMode.OFF;
				builder2.detailActivityClassName = "com.mivorio.dev381207.app648057.Podcast30264_Episode";
				this.playlist = builder2.build();
				this.setupList();
			}
		} else {
			// Only a fresh start recomputes these flags; after recreation the restored values
			// stand.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist
						.isExpandable(this,
								R.array.Podcast30264_track_types,
								R.array.Podcast30264_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			// While the manager is expanding, the spinner starts now or is remembered until the
			// refresh menu item exists.
			if (Podcast30264_PlaylistManager.isExpanding(this)) {
				this.startRefreshSpinner();
			}
		}

		// 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
		this.setVolumeControlStream(3);
		LinearLayout ll = (LinearLayout) this
				.findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, ll);
		WindowManager wm = (WindowManager) this
				.getSystemService("window");
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

	}

	/**
	 * Dialog 2 is the track info view, inflated and kept in trackInfoView for onPrepareDialog to
	 * fill; its OK and cancel both clear trackInfoShowing. Dialog 3 is an indeterminate progress
	 * dialog whose cancel stops the running fetch and removes the dialog, so the next request
	 * builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2 :
				this.trackInfoView = LayoutInflater
						.from(this).inflate(R.layout.audio_track_info,
								null);
				return (new android.support.v7.app.AlertDialog.Builder(this))
						.setTitle(R.string.track_info_dialog_title)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Podcast30264.this.trackInfoShowing = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(
									DialogInterface dialog) {
								Podcast30264.this.trackInfoShowing = false;
							}
						}).create();
			case 3 :
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(this
						.getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (Podcast30264.this.trackInfoTask != null) {
							Podcast30264.this.trackInfoTask
									.cancel(true);
							Podcast30264.this.trackInfoTask = null;
							Podcast30264.this.pendingTrackInfoItem = null;
							Podcast30264.this.removeDialog(3);
						}

					}
				});
				return dialog;
			default :
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Trims the inflated menu: share is pinned to the action bar or removed, and refresh is kept
	 * only while needRefreshAction is set. refreshMenuItem is reset on each inflation, so the
	 * spinner helpers never touch an item from an old menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		MenuItem menuItem = null;
		inflater.inflate(R.menu.podcast_list_options_menu,
				menu);
		if (this.shareVisible) {
			menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
				menuItem.setShowAsAction(2);
				if (menuItem != null) {
					menuItem.setShowAsAction(2);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		this.refreshMenuItem = null;
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu
					.findItem(R.id.refresh);
			// A spinner requested before the item existed starts now.
			if (this.refreshSpinnerOn) {
				this.startRefreshSpinner();
			}
		} else {
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Reloads the banner into the same container onCreate used when the base class calls this
	 * hook.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout ll = (LinearLayout) this
				.findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, ll);
	}

	/**
	 * Cancels a running info fetch, so its onPostExecute does not run on a destroyed screen, and
	 * drops the item and service references.
	 */
	@Override
	protected void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.pendingTrackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu. Items that act return true themselves; the repeat items set
	 * handled only when a playlist exists, and the shuffle items leave handled false, so those
	 * also reach the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.RepeatMode mode = null;
		int itemId = item.getItemId();
		Intent intent;
		switch (itemId) {
			case R.id.goto_current_track :
				// Opens the episode screen for the service's current track only when the service
				// plays this playlist and an index is set; otherwise a toast says there is none.
				if (this.playlist != null && this.audioService != null) {
					boolean playlistPlaying = this.playlist.isSamePlaylist(this.audioService
							.getPlaylist());
					int currentTrack = this.playlist.getCurrentIndex();
					if (playlistPlaying && currentTrack != -1) {
						intent = new Intent(this,
								Podcast30264_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
						Podcast30264_PlaylistManager.setCurrentPlaylist(this.playlist);
						this.startActivity(intent);
						return true;
					}
				}

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				return true;
			case R.id.preferences :
				intent = new Intent(this, PodcastPreferences.class);
				this.startActivity(intent);
				return true;
			case R.id.refresh :
				// The scroll position is stored before expansion replaces the list, so setupList
				// can restore it.
				this.saveListState();
				this.expandPlaylist();
				eventName();
				this.getActivityTitleForAnalytics();
				return true;
			case R.id.repeat_mode_all :
				if (this.playlist != null) {
					mode = Playlist.RepeatMode.ALL_TRACKS;
					this.setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off :
				if (this.playlist != null) {
					mode = Playlist.RepeatMode.OFF;
					this.setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single :
				if (this.playlist != null) {
					mode = Playlist.RepeatMode.ONE_TRACK;
					this.setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.share :
				// The text prefers the service's now-playing text, skipped when empty or equal to
				// R.string.no_track, followed by the current item's uri; without a service track
				// it uses this playlist's current item, and the screen name is the last fallback.
				String shareText = "";
				if (this.audioService != null
						&& this.audioService.hasCurrentTrack()) {
					String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(this
									.getString(R.string.no_track))) {
						shareText = this.getString(
								R.string.listening_to, new Object[]{nowPlaying});
					}

					AudioItem currentItem = this.audioService
							.getCurrentItem();
					if (currentItem != null) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}

						shareText = shareText + currentItem.uri;
					}
				} else if (this.playlist != null
						&& this.playlist.getCurrentIndex() != -1) {
					shareText = this
							.buildNowPlayingText(this.playlist
									.getCurrentItem());
				}

				if (shareText.length() == 0) {
					shareText = this
							.getString(
									R.string.listening_to,
									ActivityIdResolver.getActivityName(this, activityId));
				}

				Intent shareIntent = new Intent(
						"android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT",
						shareText);
				this.startActivity(shareIntent);
				return true;
			case R.id.shuffle_mode_off : {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
				}
				break;
			}
			case R.id.shuffle_mode_on : {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
				}
				break;
			}
			case R.id.stop :
				if (this.audioService != null) {
					this.startService(new Intent(
							this.audioService.getStopAction(), null, this,
							this.audioService.getClass()));
				}

				return true;
		}

		if (handled) {
			return true;
		} else if (super.onOptionsItemSelected(item)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The list position and playback summary are written on each pause, so setupList can scroll
	 * back after any return.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.saveListState();
		this.retainedForConfig = false;
	}

	/**
	 * Runs each time a managed dialog is shown. For 2 it copies the stored track info strings into
	 * the view, hiding each heading, divider and text whose value is null or empty. For 3 it
	 * starts the fetch for pendingTrackInfoItem: live streams use MetadataTask on the stream uri,
	 * asset items use AssetInfoTask on the opened asset, and other items use RemoteMetadataTask on
	 * the uri.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// trackInfoView exists only after onCreateDialog(2) has run.
			if (this.trackInfoShowing && this.trackInfoView != null) {
				TextView view = (TextView) this.trackInfoView
						.findViewById(R.id.title_text);
				if (view != null) {
					view.setText(this.trackInfoTitle != null
							&& this.trackInfoTitle.length() > 0
							? this.trackInfoTitle
							: this.getString(R.string.track_has_no_title));
				}

				View heading = this.trackInfoView
						.findViewById(R.id.artist_heading);
				View line = this.trackInfoView
						.findViewById(R.id.artist_line);
				TextView text = (TextView) this.trackInfoView
						.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null
						&& this.trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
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

				heading = this.trackInfoView
						.findViewById(R.id.album_heading);
				line = this.trackInfoView
						.findViewById(R.id.album_line);
				text = (TextView) this.trackInfoView
						.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null
						&& this.trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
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

				heading = this.trackInfoView
						.findViewById(R.id.year_heading);
				line = this.trackInfoView
						.findViewById(R.id.year_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null
						&& this.trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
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

				heading = this.trackInfoView
						.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView
						.findViewById(R.id.shoutcast_line);
				text = (TextView) this.trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null
						&& this.trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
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

				heading = this.trackInfoView
						.findViewById(R.id.description_heading);
				line = this.trackInfoView
						.findViewById(R.id.description_line);
				text = (TextView) this.trackInfoView
						.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null
						&& this.trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// post defers the scroll until the view is laid out; before that the
							// ScrollView has no content height and scrollTo would be clamped to 0.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView
											.scrollTo(0,
													Podcast30264.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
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
		} else if (id == 3) {
			final AudioItem audioItem = this.pendingTrackInfoItem;
			if (audioItem != null) {
				boolean isLive = audioItem.type.isLiveStream();
				if (isLive) {
					String uri = audioItem.uri;
					// A live stream whose uri equals lastHtml gets an empty StreamInfo and goes
					// straight to the dialog without starting a task.
					boolean isNew = this.isNewHtml(uri);
					if (isNew) {
						this.pendingTrackInfoItem = audioItem;
						StreamInfoDownloader.DownloadListener streamInfoListener = new Podcast30264TrackInfoResult(this, audioItem);
						MetadataTask metadataTask = new MetadataTask(
								streamInfoListener);
						this.trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{uri});
					} else {
						this.showTrackInfoDialog(audioItem,
								StreamInfo.empty());
					}
				} else {
					this.pendingTrackInfoItem = audioItem;
					TrackInfoListener trackInfoListener = new Podcast30264TrackInfoLoaded(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(
								trackInfoListener);
						this.trackInfoTask = assetTask;

						try {
							String uri = audioItem.uri;
							String prefix = "";
							// Asset paths are relative to the playlist's folder when one is set;
							// for example, folder audio and uri ep1.mp3 give audio/ep1.mp3.
							String folder = this.playlist != null
									? this.playlist.folder : null;
							if (folder != null
									&& !"".equals(folder)) {
								prefix = folder + "/";
							}

							String filename = prefix + uri;
							AssetFileDescriptor afd = this.getAssets()
									.openFd(filename);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException ioe) {
							ioe.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackInfoItem = null;
							// If the asset cannot be opened, the fetch is abandoned; removing the
							// progress dialog is posted so it runs after this preparation call
							// returns.
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public void run() {
										Podcast30264.this
												.removeDialog(3);
									}
								});
							}
						}
					} else {
						RemoteMetadataTask urlInfoTask = new RemoteMetadataTask(trackInfoListener);
						this.trackInfoTask = urlInfoTask;
						urlInfoTask.execute(new String[]{audioItem.uri});
					}
				}

			} else if (this.handler != null) {
				// With no item to inspect, the progress dialog is removed the same deferred way.
				this.handler.post(new Runnable() {
					@Override
					public void run() {
						Podcast30264.this.removeDialog(3);
					}
				});
			}
		}

	}

	/**
	 * goto_current_track is shown only when the service holds this playlist and the playlist has a
	 * current index; supportInvalidateOptionsMenu calls after a service connects or a playlist
	 * arrives make this run again.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean visible = false;
			if (this.playlist != null && this.audioService != null) {
				boolean playlistPlaying = this.playlist.isSamePlaylist(this.audioService
						.getPlaylist());
				int currentTrackNumber = this.playlist.getCurrentIndex();
				if (playlistPlaying && currentTrackNumber != -1) {
					visible = true;
				}
			}

			item.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the kinds stored by applyRingtoneOrPermission; a grant finishes the
	 * request with ringtone type 1, 2 or 4 for pendingTrackIndex. The pending fields are cleared
	 * afterwards whatever the outcome, including codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1 :
				// An empty grantResults, as when the prompt is interrupted, counts as a denial.
				if (grantResults.length > 0
						&& grantResults[0] == 0) {
					this.setAsRingtone(this.pendingTrackIndex, 1);
				}
				break;
			case 2 :
				if (grantResults.length > 0
						&& grantResults[0] == 0) {
					this.setAsRingtone(this.pendingTrackIndex, 2);
				}
				break;
			case 3 :
				if (grantResults.length > 0
						&& grantResults[0] == 0) {
					this.setAsRingtone(this.pendingTrackIndex, 4);
				}
				break;
			default :
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
		}

		this.pendingType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * On return from the stopped state, an expandable playlist is refreshed according to the
	 * manager's status: EXPANDED starts a new expansion, SAVED a load with a one-day age limit,
	 * and other states do nothing. AdLoader.reset runs first.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast30264_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.requestPlaylistLoad(86400000L);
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

	/**
	 * Set when the activity is kept across a configuration change; onPause clears it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate restores: the item being fetched, track info texts, refresh flags,
	 * playlist kind and status text. TrackInfoScrollY is written only while the dialog shows and
	 * has a view; otherwise onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo",
					this.pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", this.lastHtml);
		outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
		if (this.trackInfoShowing && this.trackInfoView != null) {
			View scrollView = this.trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				this.refreshSpinnerOn);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds both services and registers the local receivers. The audio service is bound with its
	 * START action; the cache service is started before being bound, so it keeps running after
	 * onStop unbinds it. When the cache service is already bound, its cache files are selected and
	 * merged again just as its connection callback does.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);
		// Both flags are checked, so a bind that was requested but has not connected yet is not
		// repeated.
		if (!this.serviceBound && !this.serviceStarted) {
			this.serviceStarted = true;
			Intent intent = new Intent(
					"com.mivorio.dev381207.app648057.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
			this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!this.cacheServiceBound && !this.cacheStartRequested) {
			this.cacheStartRequested = true;
			Intent cacheIntent = new Intent(
					"com.mivorio.dev381207.app648057.AudioCache.action.START", null,
					this.getApplicationContext(), AudioCacheService.class);
			this.startService(cacheIntent);
			// BIND_IMPORTANT asks the system to raise the cache service to this client's
			// importance while the client is in the foreground.
			this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (this.cacheServiceBound && this.cacheService != null) {
			// The shared audio_cache.dat is selected first, then this screen's
			// Podcast30264_cache.dat is merged; a LOADED broadcast for either file restarts
			// CacheRefreshTask.
			this.cacheService.selectFile("audio_cache.dat");

			this.cacheService.mergeFile("Podcast30264_cache.dat");
		}

		IntentFilter filter;
		// Each receiver is created and registered only when its field is null, and onStop
		// unregisters and nulls it, so registrations do not pile up across start cycles.
		if (this.cacheServiceReceiver == null) {
			filter = new IntentFilter(
					"com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (this.cacheServiceReceiver != null) {
				this.broadcastManager.registerReceiver(
						this.cacheServiceReceiver, filter);
			}
		}

		if (this.audioServiceReceiver == null) {
			filter = new IntentFilter(
					"com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(
						this.audioServiceReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			filter = new IntentFilter(
					"com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev381207.app648057.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver,
						filter);
			}
		}

		if (this.playlistReceiver == null) {
			filter = new IntentFilter(
					"com.mivorio.dev381207.app648057.Podcast30264.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev381207.app648057.Podcast30264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev381207.app648057.Podcast30264.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev381207.app648057.Podcast30264.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev381207.app648057.Podcast30264.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver,
						filter);
			}
		}

	}

	/**
	 * Saves state, then releases what onStart set up. An expandable playlist is saved unless the
	 * manager is already saving or expanding. Either service flag leads to an unbind, because a
	 * bind may still be pending. Cache state is saved through AudioCacheService.saveCache before
	 * the cache connection is dropped.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable
				&& !Podcast30264_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		if (this.serviceBound || this.serviceStarted) {
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceStarted = false;
		}

		// The adapter's cache snapshot is cleared, so rows stop reading from a service that is
		// about to be unbound.
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView
				.getAdapter();
		if (adapter != null) {
			adapter.setCacheSnapshot(null);
		}

		AudioCacheService.saveCache(this, this.cacheService);
		if (this.cacheServiceBound || this.cacheStartRequested) {
			this.unbindService(this.cacheConnection);
			this.cacheServiceBound = false;
			this.cacheStartRequested = false;
			this.cacheService = null;
		}

		if (this.cacheServiceReceiver != null) {
			this.broadcastManager
					.unregisterReceiver(this.cacheServiceReceiver);
			this.cacheServiceReceiver = null;
		}

		if (this.audioServiceReceiver != null) {
			this.broadcastManager
					.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// View references are dropped and found again lazily by the code that uses them.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshSpinner();
	}

	/**
	 * True when the bound service holds this screen's playlist; commands that move the service's
	 * track are sent only then.
	 */
	private boolean isPlaylistActive() {
		return this.audioService != null
				&& this.playlist != null
				&& this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Compares a uri with lastHtml; null is never new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(this.lastHtml);
	}

	/**
	 * Checks on disk the path the cache service resolves for the file name; false without a bound
	 * service or with an empty name.
	 */
	private boolean isCachedFilePresent(String fileName) {
		AudioCacheService cacheService = this.cacheService;
		return cacheService != null && fileName != null
				&& fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Stores the text for onSaveInstanceState and shows it in track_title, looking the view up
	 * again after playTrack or onStop cleared the reference.
	 */
	private void setStatusText(String text) {
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this
					.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * Settings.System.canWrite exists from API 23; earlier releases grant this access at install
	 * time, so true is returned there.
	 */
	private boolean canWriteSettings() {
		boolean writeSettings = true;
		if (Build.VERSION.SDK_INT >= 23) {
			writeSettings = Settings.System.canWrite(this);
		}

		return writeSettings;
	}

	/**
	 * trackIndex is a playlist index, not a time. The adapter's item is used, so nothing plays
	 * when the adapter is missing. The cached resume position is sent as SEEK_TO when it is 0 or
	 * more.
	 */
	private void playTrack(int trackIndex) {
		AudioItem track = null;
		if (this.playlist != null) {
			// The playlist's index moves even when nothing can be played yet.
			this.playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView
				.getAdapter();
		if (adapter != null) {
			track = adapter.getItem(trackIndex);
		}

		if (track != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 2;
			this.audioService.setActive(true);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
					this.audioService.getClass());
			intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX",
					trackIndex);
			if (this.cacheService != null) {
				String uri = track.uri;
				int progress = this.cacheService.getDownloadProgress(uri);
				if (progress >= 0) {
					intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO",
							progress);
				}
			}

			this.startService(intent);
			// Clearing trackTitleView makes the next status update find the view again.
			this.trackTitleView = null;
			// When not bound, the play intent is also used to bind, and serviceStarted records
			// that the bind was requested.
			if (!this.serviceBound) {
				this.serviceStarted = true;
				this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
			}
		}

	}

	/**
	 * Returns podcast_event, the lowercased type label plus a suffix.
	 */
	private static String eventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Shuffle mode from the first available source: this playlist, then the service, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode playbackOrder() {
		Playlist.ShuffleMode result = null;
		if (result == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}

			if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}

			result = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return result;
	}

	/**
	 * Repeat mode applied to each playlist delivered by the manager.
	 */
	private static Playlist.RepeatMode defaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Gives newPlaylist to the bound service while keeping its current track. If the service's
	 * playlist is not sameAs the screen's playlist, it must be isSamePlaylist with newPlaylist or
	 * the method returns without touching the service. The index comes from the service's
	 * playlist, or, when that index is -1 or points at a different item than the service plays,
	 * from finding the playing item in newPlaylist by item, then by uri. Example: the service's
	 * copy says 4 but plays an item newPlaylist holds at 6, so 6 becomes current.
	 */
	private void syncWithService(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.sameAs(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(index),
									this.audioService.getCurrentItem())) {
						AudioItem current = this.audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 2;
		}
	}

	/**
	 * Applies a repeat mode to the service and to this playlist and stores its name under
	 * REPEAT_MODE in the preferences file named as shown; commit writes synchronously. A non-empty
	 * message goes into one reused Toast, so quick taps replace the text instead of queueing new
	 * toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode,
			String announcementMessage) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev381207.app648057.SoundBoardActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (announcementMessage != null && announcementMessage.length() > 0) {
			if (announcementMessage != null && announcementMessage.length() > 0) {
				if (this.toast == null) {
					this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (this.toast != null) {
					this.toast.setText(announcementMessage);
					this.toast.show();
				}
			}
		}

	}

	/**
	 * Attaches the adapter on the first call and afterwards swaps in the new playlist and cache
	 * snapshot, restores the scroll position saved by saveListState, then runs any pending
	 * autoplay. Autoplay starts only when the service is stopped, or paused on another playlist;
	 * either way the request is consumed. Example: autoPlayTrack 3 while the service is paused on
	 * this playlist leaves it paused and resets autoPlayTrack to -1.
	 */
	private void setupList() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView
						.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.cacheService, R.layout.podcast_list_row_podcast30264));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
					if (this.cacheService != null) {
						adapter.setCacheSnapshot(this.cacheService);
					}
				}
			}

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}

			if (this.playlist != null && this.audioService != null) {
				if (this.autoPlayTrack >= 0) {
					boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService
							.getPlaylist());
					if (this.audioService.isStopped()
							|| this.audioService.isPaused() && !samePlaylist) {
						this.playTrack(this.autoPlayTrack);
					}

					this.autoPlayTrack = -1;
					this.pendingAutoPlay = false;
				} else if (this.pendingAutoPlay) {
					boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService
							.getPlaylist());
					if (this.audioService.isStopped()
							|| this.audioService.isPaused() && !samePlaylist) {
						this.playTrack(0);
					}

					this.pendingAutoPlay = false;
				}
			}
		}

	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, plus, with a
	 * playlist, its playback state name and current index, in this activity's own preferences.
	 */
	private void saveListState() {
		if (this.layoutManager != null) {
			int index = this.layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (this.playlist != null) {
						editor.putString("playerState",
								this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}

	}

	/**
	 * Maps ringtone types 1, 2 and 4 to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeLabel(int ringtoneType) {
		String label;
		switch (ringtoneType) {
			case 1 :
				label = this.getString(R.string.ringtone);
				break;
			case 2 :
				label = this.getString(R.string.notification_sound);
				break;
			case 4 :
				label = this.getString(R.string.alarm_sound);
				break;
			default :
				throw new IllegalArgumentException(
						"Invalid type: " + ringtoneType);
		}

		return label;
	}

	/**
	 * The intent names only the file; the playlist itself is handed to the manager through
	 * setCurrentPlaylist before the SAVE request starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev381207.app648057.Podcast30264.PlaylistManager.action.SAVE",
				null, this, Podcast30264_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME",
				"Podcast30264_playlist.json");
		Podcast30264_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * The track info pieces forget the finished task first.
	 */
	void clearTrackInfo() {
		this.trackInfoTask = null;
	}

	/**
	 * A new track info dialog opens scrolled to the top.
	 */
	void updateTrackInfoViews() {
		this.trackInfoScrollY = 0;
	}

	/**
	 * The item asked about is no longer pending once its dialog is shown.
	 */
	void refreshTrackInfo() {
		this.pendingTrackInfoItem = null;
	}

	/**
	 * Turns stream info for an item into dialog 2. The pending fields are cleared at once; the
	 * posted runnable then removes the progress dialog, sets the title, adding the stream's song
	 * title two line separators below when it is non-empty, and builds the stream section from
	 * status, listener counts and bitrate. Artist, album and year are blanked, the description
	 * comes from the item, and the scroll starts at the top.
	 */
	void showTrackInfoDialog(final AudioItem audioItem, final StreamInfo streamInfo) {
		this.pendingTrackInfoItem = null;
		this.trackInfoTask = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				private AudioItem val_item;

				{
					this.val_item = audioItem;
				}

				@Override
				public void run() {
					Podcast30264.this.removeDialog(3);
					String itemHeading = System.getProperty("line.separator");
					String shoutcastHeading = "";
					// StreamInfo.empty() is compared by reference; with it, or with null, the
					// stream section stays empty and the title is the item's own.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						Podcast30264.this.trackInfoTitle = streamInfo.getSongTitle()
								.length() > 0
										? this.val_item.title
												+ itemHeading
												+ itemHeading
												+ streamInfo.getSongTitle()
										: this.val_item.title;
						// status 0 reads as offline, any other value as online.
						String listenersCurrent = Podcast30264.this
								.getString(streamInfo.status == 0
										? R.string.metadata_status_offline
										: R.string.metadata_status_online);
						listenersCurrent = listenersCurrent
								+ itemHeading
								+ Podcast30264.this
										.getString(
												R.string.metadata_current_listeners,
												new Object[]{Integer
														.valueOf(streamInfo.currentListeners), Integer
														.valueOf(streamInfo.uniqueListeners)});
						listenersCurrent = listenersCurrent
								+ itemHeading
								+ Podcast30264.this
										.getString(
												R.string.metadata_peak_listeners,
												new Object[]{Integer
														.valueOf(streamInfo.peakListeners)});
						listenersCurrent = listenersCurrent
								+ itemHeading
								+ Podcast30264.this
										.getString(
												R.string.metadata_max_listeners,
												new Object[]{Integer
														.valueOf(streamInfo.maxListeners)});
						listenersCurrent = listenersCurrent
								+ itemHeading
								+ Podcast30264.this
										.getString(
												R.string.metadata_bitrate,
												new Object[]{Integer
														.valueOf(streamInfo.bitrate)});
						shoutcastHeading = listenersCurrent;
					} else {
						Podcast30264.this.trackInfoTitle = this.val_item.title;
					}

					Podcast30264.this.trackInfoShoutcast = shoutcastHeading;
					Podcast30264.this.trackInfoArtist = "";
					Podcast30264.this.trackInfoAlbum = "";
					Podcast30264.this.trackInfoYear = "";
					Podcast30264.this.trackInfoDescription = this.val_item.description;
					Podcast30264.this.trackInfoScrollY = 0;
					Podcast30264.this.trackInfoShowing = true;
					Podcast30264.this.showDialog(2);
					Podcast30264.this.isNewHtml(this.val_item.uri);
				}
			});
		}

	}

	/**
	 * Builds an immutable service PendingIntent that sends PLAY for trackIndex with player type 2,
	 * the playlist id when there is a playlist, the manager's prefix and an optional title. A
	 * second PendingIntent, for the manager's load intent of Podcast30264_playlist.json with its
	 * own fresh IdGenerator code, is nested under the PLAYLIST_LOAD_INTENT extra.
	 */
	static PendingIntent createPlayIntent(Context context, Playlist playlist,
			int trackIndex, String title, int pendingIntentRequestCode) {
		Intent playIntent = new Intent(
				"com.mivorio.dev381207.app648057.audio.action.PLAY", null, context,
				AudioService.class);
		playIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX",
				trackIndex);
		playIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			playIntent.putExtra(
					"com.mivorio.dev381207.app648057.extra.PLAYLIST_ID",
					playlist.id);
		}

		playIntent
				.putExtra(
						"com.mivorio.dev381207.app648057.extra.PLAYLIST_MANAGER_PREFIX",
						Podcast30264_PlaylistManager.getPrefix());
		if (title != null && !title.isEmpty()) {
			playIntent.putExtra(
					"com.mivorio.dev381207.app648057.extra.TITLE", title);
		}

		Intent loadIntent = Podcast30264_PlaylistManager
				.createLoadIntent(context, "Podcast30264_playlist.json");
		int intentRequestCode = IdGenerator.nextId();
		PendingIntent pendingLoadIntent = PendingIntent.getService(context,
				intentRequestCode, loadIntent, PendingIntent.FLAG_IMMUTABLE);
		playIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_LOAD_INTENT",
				pendingLoadIntent);
		// PendingIntent.getService treats two requests as the same when the action, component and
		// request code match, and it ignores extras. An earlier match is handed back
		// with its old extras. The caller must therefore pass a request code that is unique per
		// track, as the context-menu download-and-play case does with IdGenerator.nextId().
		return PendingIntent.getService(context, pendingIntentRequestCode,
				playIntent, PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Expands the refresh item's action view when the item exists; otherwise sets refreshSpinnerOn
	 * so onCreateOptionsMenu starts it later. The flag is cleared once the spinner actually
	 * starts.
	 */
	private void startRefreshSpinner() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.refreshSpinnerOn = false;
		} else {
			this.refreshSpinnerOn = true;
		}

	}

	/**
	 * Collapses the action view when present and always clears the deferred request.
	 */
	private void stopRefreshSpinner() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.refreshSpinnerOn = false;
	}

	/**
	 * Asks the manager to rebuild the playlist from the four track resource arrays and save the
	 * result to Podcast30264_playlist.json. The builder adds no tracks; it carries only the id,
	 * origin, modes and detail activity name, handed over through setCurrentPlaylist.
	 * PLAYLIST_EXPANDED, or an ERROR broadcast with ERROR_EXPANDING, stops the spinner started at
	 * the end.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.mivorio.dev381207.app648057.Podcast30264.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(),
				Podcast30264_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = "Podcast30264/podcast_playlist_648057_381207_30264";
		playlistBuilder.origin = Playlist.PlaylistOrigin.MANUAL;
		playlistBuilder.shuffleMode = this.playbackOrder();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.detailActivityClassName = "com.mivorio.dev381207.app648057.Podcast30264_Episode";
		Playlist playlistToExpand = playlistBuilder.build();
		Podcast30264_PlaylistManager.setCurrentPlaylist(playlistToExpand);
		expandIntent
				.putExtra(
						"com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID",
						R.array.Podcast30264_track_files);
		expandIntent
				.putExtra(
						"com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Podcast30264_track_titles);
		expandIntent
				.putExtra(
						"com.mivorio.dev381207.app648057.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Podcast30264_track_descriptions);
		expandIntent
				.putExtra(
						"com.mivorio.dev381207.app648057.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Podcast30264_track_types);
		expandIntent
				.putExtra(
						"com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME",
						"Podcast30264_playlist.json");
		expandIntent
				.putExtra(
						"com.mivorio.dev381207.app648057.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true);
		this.startService(expandIntent);
		this.startRefreshSpinner();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Podcast30264_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent activity class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the ActivityHelper shared by all instances, passing the label material.
	 */
	@Override
	protected boolean isParentReachable() {
		return Podcast30264.parentChecker.isReachable(
				this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A background value of -1 leaves toolbarColor as it was.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchBackgroundColor,
			int toolbarSwatchBodyTextColor) {
		if (toolbarSwatchBackgroundColor != -1) {
			this.toolbarColor = toolbarSwatchBackgroundColor;
		}

	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Supplies audio_main, which must hold the views later found by id: recycler, contentAdLayout,
	 * track_title, seekbar and time_current.
	 */
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	static {
		// Both static fields are shared by all instances of the screen.
		Podcast30264.downloadEnabled = true;
		Podcast30264.parentChecker = new MivorioActivity.ActivityHelper();
	}

	/**
	 * -1 in activityId, autoPlayTrack and displayRotation means not yet set.
	 */
	public Podcast30264() {
		this.activityId = -1;
		this.toast = null;
		this.sentinelA = -536870913;
		this.sentinelB = -536870913;
		this.serviceBound = false;
		this.serviceStarted = false;
		this.ringtoneAllowed = false;
		this.notificationAllowed = false;
		this.alarmAllowed = false;
		this.shareEnabled = true;
		this.shareVisible = true;
		this.blinkOn = false;
		// new Handler() binds to the looper of the constructing thread, which for an activity
		// created by the system is the main thread.
		this.handler = new Handler();
		this.displayRotation = -1;
		this.autoPlayTrack = -1;
		// On connect, the screen adopts the service's playlist when it is the same one and
		// non-empty, or gives the service this playlist when the service has none or an empty one;
		// a different non-empty service playlist is left alone. The cache check then restarts, any
		// pending autoplay runs, and the menu is rebuilt so goto_current_track can appear.
		this.audioConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className,
					IBinder serviceBinder) {
				ServiceBinder binder = (ServiceBinder) serviceBinder;
				Podcast30264.this.audioService = (AudioService) binder.serviceReference
						.get();
				Podcast30264.this.serviceBound = true;
				if (Podcast30264.this.playlist != null
						&& Podcast30264.this.audioService != null) {
					Playlist servicePlaylist = Podcast30264.this.audioService
							.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (Podcast30264.this.playlist.isSamePlaylist(servicePlaylist)) {
							// From here on the screen, the adapter and the service hold the same
							// Playlist object.
							Podcast30264.this.playlist = servicePlaylist;
							Podcast30264.this.audioService.playerType = 2;
							Podcast30264.this.audioService.setActive(true);
							PlaylistAdapter adapter = (PlaylistAdapter) Podcast30264.this.recyclerView
									.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						Podcast30264.this.audioService
								.setPlaylist(Podcast30264.this.playlist);
						Podcast30264.this.audioService.playerType = 2;
						Podcast30264.this.audioService.setActive(true);
					}

					// A new task replaces the old one, since an AsyncTask instance can execute
					// only once.
					if (Podcast30264.this.cacheTask != null) {
						Podcast30264.this.cacheTask.cancel(true);
					}
					Podcast30264.this.cacheTask = Podcast30264.this.new CacheRefreshTask();
					if (Podcast30264.this.cacheTask != null) {
						Podcast30264.this.cacheTask.execute(new Void[0]);
					}

					if (Podcast30264.this.autoPlayTrack >= 0) {
						Podcast30264.this.playTrack(Podcast30264.this.autoPlayTrack);
						Podcast30264.this.autoPlayTrack = -1;
						Podcast30264.this.pendingAutoPlay = false;
					} else if (Podcast30264.this.pendingAutoPlay) {
						Podcast30264.this.playTrack(0);
						Podcast30264.this.pendingAutoPlay = false;
					}
				}

				Podcast30264.this.supportInvalidateOptionsMenu();
			}

			@Override
			public final void onServiceDisconnected(ComponentName arg0) {
				Podcast30264.this.serviceBound = false;
			}
		};
		this.cacheServiceBound = false;
		this.cacheStartRequested = false;
		// On connect it selects and merges the cache files, reactivates the audio service when it
		// plays this playlist, gives the adapter the cache service as its snapshot and restarts
		// CacheRefreshTask. On disconnect the snapshot is removed from the adapter; the
		// cacheService field itself is cleared in onStop.
		this.cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className,
					IBinder serviceBinder) {
				ServiceBinder binder = (ServiceBinder) serviceBinder;
				Podcast30264.this.cacheService = (AudioCacheService) binder.serviceReference
						.get();
				Podcast30264.this.cacheServiceBound = true;
				Podcast30264.this.cacheService
						.selectFile("audio_cache.dat");
				Podcast30264.this.cacheService
						.mergeFile("Podcast30264_cache.dat");
				if (Podcast30264.this.audioService != null
						&& Podcast30264.this.playlist != null
						&& Podcast30264.this.playlist
								.isSamePlaylist(Podcast30264.this.audioService
										.getPlaylist())) {
					Podcast30264.this.audioService.setActive(true);
				}

				PlaylistAdapter adapter = (PlaylistAdapter) Podcast30264.this.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setCacheSnapshot(Podcast30264.this.cacheService);
				}

				if (Podcast30264.this.cacheTask != null) {
					Podcast30264.this.cacheTask.cancel(true);
				}
				Podcast30264.this.cacheTask = Podcast30264.this.new CacheRefreshTask();
				if (Podcast30264.this.cacheTask != null) {
					Podcast30264.this.cacheTask.execute(new Void[0]);
				}

			}

			@Override
			public final void onServiceDisconnected(ComponentName arg0) {
				Podcast30264.this.cacheServiceBound = false;
				Podcast30264.this.cacheSnapshot = null;
				PlaylistAdapter adapter = (PlaylistAdapter) Podcast30264.this.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setCacheSnapshot(null);
				}

			}
		};
		// Each run flips time_current between visible and invisible.
		this.blinkRunner = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (Podcast30264.this.currentTimeView != null) {
					Podcast30264.this.currentTimeView
							.setVisibility(Podcast30264.this.blinkOn
									? View.VISIBLE
									: View.INVISIBLE);
					Podcast30264.this.blinkOn = !Podcast30264.this.blinkOn;
				}

			}
		});
		// A position of -1 shows 0:00 instead of a formatted time. Rescheduling goes through
		// seekBar.postDelayed and stops once playback stops or seekBar is null.
		this.progressUpdater = new Runnable() {
			@Override
			public void run() {
				if (Podcast30264.this.audioService != null) {
					if (Podcast30264.this.seekBar != null) {
						int position = Podcast30264.this.audioService
								.getCurrentPosition();
						if (position != -1) {
							Podcast30264.this.seekBar
									.setProgress(position);
							if (Podcast30264.this.currentTimeView == null) {
								Podcast30264.this.currentTimeView = (TextView) Podcast30264.this
										.findViewById(R.id.time_current);
							}

							if (Podcast30264.this.currentTimeView != null) {
								Podcast30264.this.currentTimeView
										.setText(TimeFormatter.formatMillis(position));
							}
						} else {
							Podcast30264.this.seekBar
									.setProgress(position);
							if (Podcast30264.this.currentTimeView == null) {
								Podcast30264.this.currentTimeView = (TextView) Podcast30264.this
										.findViewById(R.id.time_current);
							}

							if (Podcast30264.this.currentTimeView != null) {
								Podcast30264.this.currentTimeView.setText("0:00");
							}
						}

						if (Podcast30264.this.audioService.isPlaying()) {
							Podcast30264.this.seekBar.postDelayed(
									Podcast30264.this.progressUpdater,
									1000L);
						}
					}

				}
			}
		};
	}

	/**
	 * Reconciles the cache service's records for this playlist off the main thread and redraws the
	 * list when anything changed. The playlist and cache service are copied into locals at the
	 * start, and isCancelled is checked between items, so a replaced task stops early.
	 */
	final class CacheRefreshTask extends AsyncTask {
		@Override
		protected final void onCancelled() {
		}

		public CacheRefreshTask() {
		}

		@Override
		protected final Object doInBackground(Object[] arg0) {
			boolean changesMade = false;
			String fileName = null;
			AudioCacheService cacheService = Podcast30264.this.cacheService;
			Playlist playlist = Podcast30264.this.playlist;
			if (playlist != null
					&& cacheService != null) {
				// storageReadable gates the file-presence checks; storageWritable gates resuming
				// queued downloads.
				boolean storageReadable = StorageUtils.isExternalStorageAvailable();
				boolean storageWritable = StorageUtils.isDownloadAllowed();
				if (Podcast30264.this.audioService != null) {
					boolean currSongMatch = playlist
							.isSamePlaylist(Podcast30264.this.audioService
									.getPlaylist());
					// When the service plays a different playlist, currSongMatch is false, so each
					// PLAYING or STREAMING record here is set to STOPPED.
					AudioItem currSong = currSongMatch
							? Podcast30264.this.audioService
									.getCurrentItem() : AudioItem
									.empty();
					int count = playlist.size();

					for (int i = 0; i < count
							&& !this.isCancelled(); ++i) {
						AudioItem item = playlist
								.getItem(i);
						if (item != null) {
							fileName = item.uri;
							boolean isCurrSong = item
									.isSameAs(currSong);
							if (cacheService
									.isInMap(fileName)) {
								CacheItem cacheItem = cacheService
										.getCacheItem(fileName);
								// A record marked cached whose file is gone, or whose storage
								// cannot be read, loses the mark. A DOWNLOADED record not yet
								// marked cached gains the mark when its file exists and otherwise
								// falls back to NONE. Example: a DOWNLOADED item whose file was
								// removed becomes NONE.
								if (cacheItem.cached) {
									if (!(storageReadable && Podcast30264.this
											.isCachedFilePresent(cacheItem.fileName))) {
										cacheService
												.setCached(fileName, false);
										changesMade = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReadable
											&& Podcast30264.this
													.isCachedFilePresent(cacheItem.fileName)) {
										cacheService.setCached(fileName,
												true);
									} else {
										cacheService
												.setStatus(fileName,
														CacheItem.CacheState.NONE);
									}

									changesMade = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued remote, non-live items are handed back to download when
								// downloads are allowed.
								if (storageWritable && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote()
											&& !item.type.isLiveStream()) {
										cacheService
												.download(item.uri,
														false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!currSongMatch || !isCurrSong)) {
									cacheService.setStatus(fileName,
											CacheItem.CacheState.STOPPED);
									changesMade = true;
								}
							}

							// The item the service is on is set to STREAMING, PLAYING or PAUSED
							// from the service's live state, whether or not it had a cache record.
							if (currSongMatch && isCurrSong) {
								if (Podcast30264.this.audioService
										.isPlaying()) {
									if (Podcast30264.this.audioService
											.isStreaming()) {
										cacheService.setStatus(fileName,
												CacheItem.CacheState.STREAMING);
										changesMade = true;
									} else {
										cacheService.setStatus(fileName,
												CacheItem.CacheState.PLAYING);
										changesMade = true;
									}
								} else if (Podcast30264.this.audioService
										.isPaused()) {
									cacheService.setStatus(fileName,
											CacheItem.CacheState.PAUSED);
									changesMade = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run, and playback states
					// stay as recorded.
					int count = playlist.size();

					for (int i = 0; i < count
							&& !this.isCancelled(); ++i) {
						AudioItem item = playlist
								.getItem(i);
						if (item != null) {
							fileName = item.uri;
							if (cacheService
									.isInMap(fileName)) {
								CacheItem cacheItem = cacheService
										.getCacheItem(fileName);
								if (cacheItem.cached) {
									if (!(storageReadable && Podcast30264.this
											.isCachedFilePresent(cacheItem.fileName))) {
										cacheService
												.setCached(fileName, false);
										changesMade = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReadable
											&& Podcast30264.this
													.isCachedFilePresent(cacheItem.fileName)) {
										cacheService.setCached(fileName,
												true);
									} else {
										cacheService
												.setStatus(fileName,
														CacheItem.CacheState.NONE);
									}

									changesMade = true;
								}
							}
						}
					}
				}
			} else if (Podcast30264.this.playlist != null) {
				AudioCacheService nItems3 = Podcast30264.this.cacheService;
			}

			// The Boolean result tells onPostExecute whether to redraw.
			return new Boolean(changesMade);
		}

		/**
		 * Redraws the whole list once per pass that changed something.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!this.isCancelled() && changed.booleanValue()
					&& Podcast30264.this.recyclerView != null) {
				RecyclerView.Adapter adapter = Podcast30264.this.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				;
			} else if ("com.mivorio.dev381207.app648057.SetRingtoneService.ERROR"
					.equals(action)) {
				;
			}

		}
	}

	/**
	 * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED both adopt the manager's
	 * current playlist, reset repeat to OFF, keep the previous shuffle order, sync with the
	 * service and refresh the list; LOADED also saves it again. NOT_LOADED starts an expansion
	 * instead, and EXPANDED or an ERROR_EXPANDING status stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			int currentTrack;
			if ("com.mivorio.dev381207.app648057.Podcast30264.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// currentTrack works as a flag: 1 when the service has no playlist or holds the
				// screen's previous one. It is computed before this.playlist is replaced, so it
				// compares against the old playlist.
				currentTrack = 0;
				if (Podcast30264.this.audioService != null
						&& (Podcast30264.this.audioService.getPlaylist() == null || Podcast30264.this.audioService
								.getPlaylist().isSamePlaylist(Podcast30264.this.playlist))) {
					currentTrack = 1;
				}

				Playlist.RepeatMode repeatMode = Podcast30264.defaultRepeatMode();
				// playbackOrder is read before the swap, so the old playlist's shuffle mode
				// carries over.
				Playlist.ShuffleMode shuffleMode = Podcast30264.this.playbackOrder();
				Playlist loadedPlaylist = Podcast30264_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Podcast30264.this.playlist = loadedPlaylist;
					Podcast30264.this.playlist.repeatMode = repeatMode;
					Podcast30264.this.playlist.shuffleMode = shuffleMode;
					Podcast30264.this.syncWithService(Podcast30264.this.playlist);
					Podcast30264.this.setupList();
					Podcast30264.this.savePlaylist();
					// When the flag is set, the service is given the new playlist directly as
					// well.
					if (currentTrack != 0) {
						Podcast30264.this.audioService
								.setPlaylist(Podcast30264.this.playlist);
						Podcast30264.this.audioService.playerType = 2;
					}

					Podcast30264.this.supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev381207.app648057.Podcast30264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				Podcast30264.this.expandPlaylist();
			} else if ("com.mivorio.dev381207.app648057.Podcast30264.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				currentTrack = 0;
				if (Podcast30264.this.audioService != null
						&& (Podcast30264.this.audioService.getPlaylist() == null || Podcast30264.this.audioService
								.getPlaylist().isSamePlaylist(Podcast30264.this.playlist))) {
					currentTrack = 1;
				}

				Playlist.RepeatMode repeatMode = Podcast30264.defaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = Podcast30264.this.playbackOrder();
				Playlist expandedPlaylist = Podcast30264_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					Podcast30264.this.playlist = expandedPlaylist;
					Podcast30264.this.playlist.repeatMode = repeatMode;
					Podcast30264.this.playlist.shuffleMode = shuffleMode;
					Podcast30264.this.syncWithService(Podcast30264.this.playlist);
					Podcast30264.this.setupList();
					if (currentTrack != 0) {
						Podcast30264.this.audioService
								.setPlaylist(Podcast30264.this.playlist);
						Podcast30264.this.audioService.playerType = 2;
					}

					Podcast30264.this.supportInvalidateOptionsMenu();
				}

				Podcast30264.this.stopRefreshSpinner();
			} else if ("com.mivorio.dev381207.app648057.Podcast30264.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				;
			} else if ("com.mivorio.dev381207.app648057.Podcast30264.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusName = intent
						.getStringExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
					switch (playlistStatus) {
						case ERROR_SAVING :
						case ERROR_LOADING :
							break;
						case ERROR_EXPANDING :
							Podcast30264.this.stopRefreshSpinner();
							break;
						default :
							break;
					}
				}
			}

		}
	}

	/**
	 * Handles cache broadcasts: STATUS_CHANGE redraws the list, DELETED shows a toast when the uri
	 * belongs to this playlist, LOADED for either cache file restarts CacheRefreshTask and
	 * redraws, and ERROR shows its message extra. DOWNLOADED and ALREADY_IN_CACHE reach the last
	 * branch, and CANCELLED makes no visible change.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fileName;
			if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				RecyclerView.Adapter adapter = Podcast30264.this.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (!"com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED"
					.equals(action)
					&& !"com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED"
						.equals(action)) {
					fileName = intent
							.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
					if (fileName != null
							&& fileName.length() > 0
							&& Podcast30264.this.playlist != null
							&& Podcast30264.this.playlist.indexOfUri(fileName) != -1) {
						Toast.makeText(Podcast30264.this,
								R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
								.show();
					}
				} else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED"
						.equals(action)) {
					fileName = intent
							.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
					// Only the two files this screen selects and merges trigger a new check;
					// LOADED for other files is ignored.
					if (fileName != null
							&& (fileName.equals("audio_cache.dat") || fileName
									.equals("Podcast30264_cache.dat"))) {
						if (Podcast30264.this.cacheTask != null) {
							Podcast30264.this.cacheTask.cancel(true);
						}
						Podcast30264.this.cacheTask = Podcast30264.this.new CacheRefreshTask();
						if (Podcast30264.this.cacheTask != null) {
							Podcast30264.this.cacheTask.execute(new Void[0]);
						}

						RecyclerView.Adapter adapter = Podcast30264.this.recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				} else if (!"com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED"
						.equals(action)
						&& "com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR"
								.equals(action)) {
					String errorMessage = intent
							.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Toast.makeText(Podcast30264.this, errorMessage, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				fileName = intent
						.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (fileName != null && fileName.length() > 0
						&& Podcast30264.this.playlist != null) {
					Podcast30264.this.playlist.indexOfUri(fileName);
				}
			}

		}
	}

	/**
	 * Acts only while the service plays this screen's playlist, so broadcasts about other
	 * playlists leave the screen alone. STATE_CHANGED redraws the list, POSITION_CHANGED moves the
	 * seek bar and elapsed time, and ERROR shows its message as status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Podcast30264.this.isPlaylistActive()) {
				if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED"
						.equals(action)) {
					intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
					intent.getIntExtra(
							"com.mivorio.dev381207.app648057.extra.PLAYER_TYPE",
							0);
					RecyclerView.Adapter adapter = Podcast30264.this.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED"
						.equals(action)) {
					// The seek bar is looked up lazily because onStop drops the reference.
					if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (Podcast30264.this.seekBar != null) {
						int seekPosition = intent
								.getIntExtra(
										"com.mivorio.dev381207.app648057.extra.SEEK_POSITION",
										0);
						// The maximum is reset from the service's duration on each update, so a
						// new track's length takes effect without a separate event.
						Podcast30264.this.seekBar.setMax(Podcast30264.this.audioService.getDuration());
						Podcast30264.this.seekBar.setProgress(seekPosition);
						if (Podcast30264.this.currentTimeView == null) {
							Podcast30264.this.currentTimeView = (TextView) Podcast30264.this
									.findViewById(R.id.time_current);
						}

						if (Podcast30264.this.currentTimeView != null) {
							Podcast30264.this.currentTimeView
									.setText(TimeFormatter
											.formatMillis(seekPosition));
						}
					}
				} else if ("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					;
				} else if ("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED"
						.equals(action)) {
					;
				} else if ("com.mivorio.dev381207.app648057.broadcast.ERROR"
						.equals(action)) {
					String error = intent
							.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
					if (error != null) {
						Podcast30264.this.setStatusText(error);
					}
				}

			}
		}
	}
}
