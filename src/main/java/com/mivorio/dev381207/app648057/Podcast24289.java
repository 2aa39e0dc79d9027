/*
 * Shows a podcast playlist in a RecyclerView and drives playback through AudioService and
 * downloads through AudioCacheService. Both services are bound in onStart and released in onStop.
 * The playlist is either built straight from resource arrays or, when expandable, loaded or
 * expanded by Podcast24289_PlaylistManager; the outcome returns as a local broadcast that replaces
 * the playlist field, hands it to the audio service and rebuilds the adapter. Buttons, the options
 * menu and per-row context menus send action intents to the services. CacheStatusTask brings each
 * row's cache state in line with disk and player state whenever a service connects or a cache file
 * loads. Track info dialogs start metadata tasks whose listeners call back into showTrackInfo, and
 * ringtone actions pass through write-settings and storage permission steps, with the pending
 * request held in two fields between callbacks.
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
 * Main activity for UI containing an audio playlist with controls for
 * basic audio playback.
 */
public class Podcast24289
	extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	/**
	 * Gates the download entries of the row context menu; the static initializer below sets it to
	 * true.
	 */
	private static boolean cacheMenuEnabled;
	/**
	 * The four receivers are created and registered in onStart only while null, and unregistered
	 * and nulled in onStop, so each is registered at most once per started period.
	 */
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one reconciliation task is tracked: every new launch cancels the previous one first,
	 * and onStop cancels it and clears the field.
	 */
	private CacheStatusTask cacheStatusTask;
	/**
	 * Inflated in onCreateDialog(2) and kept so onPrepareDialog can fill its views and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info text, restored into the dialog's ScrollView and
	 * saved across recreation.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings hold the content of the track info dialog; they survive recreation through
	 * the saved state bundle, and onPrepareDialog hides each section whose string is null or
	 * empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched for the progress dialog; saved as a parcelable so a
	 * recreated activity can restart the fetch.
	 */
	AudioItem pendingTrack;
	/**
	 * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask pendingTrackTask;
	/**
	 * A live stream URI equal to this value skips the metadata fetch and shows the dialog without
	 * stream details; volatile so a write from any thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;

	// Playlist support
	private boolean playlistExpandable;
	/**
	 * When true and no explicit autoplay track is set, the next adapter update or service
	 * connection plays track 0.
	 */
	private boolean autoPlayPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set only when the refresh action is kept in the options menu; expanding its action view
	 * shows refresh progress.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True means progress should start as soon as the refresh menu item exists; saved as
	 * StartProgressWhenActionReady.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps the refresh item; true only for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the info dialog (id 2) is meant to be showing; its OK button and cancel clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Replaced on PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts, and by the service's own
	 * instance when the service already holds the same playlist.
	 */
	private Playlist playlist;
	private CacheSnapshot playerSession;

	/**
	 * Context menu actions are the group ids of menu.add calls while the item id carries the
	 * playlist index; the two ranges (1 to 6 and 11 to 19) keep every action distinct for
	 * onContextItemSelected.
	 */
	private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_DOWNLOAD_ONLY = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_STREAM = 14;
	private static final int CONTEXT_PLAY = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_REWIND = 18;
	private static final int CONTEXT_DELETE = 19;
	private static final int CONTEXT_SHARE = 4;
	private static final int CONTEXT_SET_AS_RINGTONE = 1;
	private static final int CONTEXT_SET_AS_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_SET_AS_ALARM_SOUND = 3;
	private static final int CONTEXT_TRACK_INFO = 6;


	// UI states
	private SeekBar seekBar;
	/**
	 * Both text views are resolved on first use by the setters below.
	 */
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * Taken from the toolbar swatch; a reported value of -1 leaves it unchanged.
	 */
	private int accentColor;
	/**
	 * Last status text, saved and restored so a recreated activity shows the same line.
	 */
	private String statusText;
	/**
	 * -1 until onCreate resolves it; the share actions use it for the fallback text.
	 */
	int activityId = -1;

	/**
	 * The started flags record that a bind was issued even before the connection arrives, so
	 * onStop unbinds whenever either flag is set.
	 */
	private AudioService audioService;
	private boolean audioServiceBound;
	private boolean audioServiceStarted;
	private AudioCacheService audioCache;
	private boolean cacheServiceBound;
	private boolean cacheServiceStarted;

	/**
	 * The ringtone request type (1, 2 or 3) and playlist index kept across the rationale dialog,
	 * the settings screen and the permission result; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionGroup = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One toast is reused so a repeat mode change replaces the previous message instead of
	 * stacking another.
	 */
	private Toast toast = null;

	private int defaultFlags = -536870913;
	private int defaultFlagsCopy = defaultFlags;

	// Configuration settings
	private boolean ringtoneEnabled = false;
	/**
	 * The three sound options start disabled, and each context action for them runs only when its
	 * flag is set.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * shareInContextMenu adds a Share row to each context menu; shareMenuEnabled keeps the Share
	 * action in the toolbar.
	 */
	private boolean shareInContextMenu = true;
	private boolean shareMenuEnabled = true;

	static
	{
		// Set once when the class loads, before any instance exists.
		cacheMenuEnabled = true;
	}

	/**
	 * Builds a PendingIntent that starts AudioService on the given track; it is used as the
	 * autoplay action of a download. The playlist id is added only for a non-null playlist, and
	 * the title only when it is non-empty. The nested load intent gets its own id from
	 * IdGenerator. With FLAG_IMMUTABLE alone, a PendingIntent matching an earlier one is returned unchanged
	 * with its old extras, so callers should pass a fresh requestCode too.
	 */
	static PendingIntent buildPlayIntent(Context c, Playlist playlist, int trackIndex, String appName, int requestCode)
	{
		Intent playIntent;
		playIntent = new Intent(
			"com.mivorio.dev381207.app648057.audio.action.PLAY", null,
			c, AudioService.class);
		playIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
		// The nested PendingIntent is built with its own id so it never matches a PendingIntent
		// made for another call.
		playIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
		if (playlist != null) playIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_ID", playlist.id);
		playIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_MANAGER_PREFIX", Podcast24289_PlaylistManager.getActionPrefix());
		if (appName != null && !appName.isEmpty()) playIntent.putExtra("com.mivorio.dev381207.app648057.extra.TITLE", appName);

		// The load intent targets the same JSON file the activity saves, wrapped as an immutable
		// PendingIntent and carried inside the play intent.
		Intent loadIntent = Podcast24289_PlaylistManager.createLoadIntent(c, "Podcast24289_playlist.json");
		playIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(c, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
		return PendingIntent.getService(c, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
	}

	// Build a string describing this item
	private String describeItem(AudioItem item)
	{
		String itemDesc = "";
		// Example: title "Ep 1", artist "A", no album, a date → "Ep 1 (A, <abbreviated date>)
		// <uri>"; with no title only the uri is used, and with neither the listening_to text gets
		// an empty description.
		if (item != null && item.title != null && item.title.length() > 0)
		{
			String titleDesc = item.title;
			boolean haveArtist = item.artist != null && item.artist.length() > 0;
			boolean haveAlbum = item.album != null && item.album.length() > 0;
			boolean haveDate = item.date != null && item.date.length() > 0;
			// The parenthesised part appears only when at least one of artist, album or date is
			// non-empty, and entries inside it are separated by commas.
			if (haveArtist || haveAlbum || haveDate)
			{
				titleDesc += " (";
				Date d;
				if (haveArtist)
				{
					titleDesc += item.artist;
					if (haveAlbum)
					{
						titleDesc += ", " + item.album;
					}
					if (haveDate)
					{
						// The item's date string is parsed and shown as an abbreviated date by
						// DateUtils in the device's format.
						d = DateParser.parse(
							item.date
						);
						titleDesc += ", " + DateUtils.formatDateTime(
							this, d.getTime(),
							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
						);
					}
				}
				else if (haveAlbum)
				{
					titleDesc += item.album;
					if (haveDate)
					{
						d = DateParser.parse(
							item.date
						);
						titleDesc += ", " + DateUtils.formatDateTime(
							this, d.getTime(),
							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
						);
					}
				}
				else if (haveDate)
				{
					d = DateParser.parse(
						item.date
					);
					titleDesc += DateUtils.formatDateTime(
						this, d.getTime(),
						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
					);
				}
				titleDesc += ")";
			}
			if (titleDesc.length() > 0)
			{
				// A space separates the description from the URI appended next.
				titleDesc += " ";
			}
			itemDesc = titleDesc + item.uri;
		}
		else
		{
			if (item != null && item.uri != null && item.uri.length() > 0)
			{
				itemDesc = item.uri;
			}
		}

		return getString(
			R.string.listening_to,
			itemDesc
		);
	}

	/**
	 * Records the request first so later callbacks can recover it, then proceeds only with
	 * WRITE_EXTERNAL_STORAGE granted: when granted it maps type 1 to ringtone 1, 2 to 2 and 3 to 4
	 * and calls setAsRingtone at once; otherwise it asks for the permission, with a rationale
	 * dialog when the system advises one, and onRequestPermissionsResult finishes the job with the
	 * same mapping.
	 */
	private void ensureStoragePermission(int type, int menuItem)
	{
		pendingRequestCode = type;
		pendingPermissionGroup = menuItem;
		int permission = ContextCompat.checkSelfPermission(
			this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
		);
		if (permission != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// The request code is the pending type, which
									// onRequestPermissionsResult switches on to pick the sound
									// type.
									ActivityCompat.requestPermissions(
										Podcast24289.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode
									);
								}
								break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									// Declining discards the pending request so a later result
									// cannot act on it.
									pendingRequestCode = -1;
									pendingPermissionGroup = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingPermissionGroup = -1;
						}
					}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(
					this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type
				);
			}
		}
		else
		{
			// Type 3 becomes 4 here because setAsRingtone and getRingtoneTypeName use 4 for the
			// alarm sound.
			switch (type)
			{
				case 1:
				{
					setAsRingtone(menuItem, 1);
					break;
				}
				case 2:
				{
					setAsRingtone(menuItem, 2);
					break;
				}
				case 3:
				{
					setAsRingtone(menuItem, 4);
					break;
				}
			}
			// Cleared after a direct grant since no permission callback will follow.
			pendingRequestCode = -1;
			pendingPermissionGroup = -1;
		}
	}

	/**
	 * Used when the app may not write system settings: after the rationale, the positive button
	 * opens the system MANAGE_WRITE_SETTINGS screen for this package with request code 50, and
	 * onActivityResult resumes with ensureStoragePermission if the permission was granted there.
	 */
	private void requestWriteSettingsPermission(int type, int menuItem)
	{
		pendingRequestCode = type;
		pendingPermissionGroup = menuItem;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.mivorio.dev381207.app648057"));
							// Request code 50 is the one onActivityResult checks.
							startActivityForResult(intent, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							pendingRequestCode = -1;
							pendingPermissionGroup = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingPermissionGroup = -1;
				}
			}
		);
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, treating a file older than the
	 * given age as stale; the answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED which
	 * rebuilds from resources.
	 */
	private void refreshPlaylist(long expirationTimeMillis)
	{
		Intent loadPlaylistIntent = new Intent(
			"com.mivorio.dev381207.app648057.Podcast24289.PlaylistManager.action.LOAD", null,
			this, Podcast24289_PlaylistManager.class
		);
		loadPlaylistIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast24289_playlist.json");
		loadPlaylistIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTimeMillis);
		startService(loadPlaylistIntent);
	}

	/**
	 * Called from metadata callbacks. It clears the pending fetch first, so the progress dialog's
	 * cancel listener and any late callback ignore this item, then posts the UI work to the
	 * handler. An info of null or StreamInfo.empty() means no stream details; empty() is compared by
	 * identity.
	 */
	void showTrackInfo(AudioItem item, StreamInfo info)
	{
		pendingTrackTask = null;
		pendingTrack = null;
		if (handler != null)
		{
			final AudioItem itemFinal = item;
			final StreamInfo infoFinal = info;
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Dismisses the progress dialog shown while the info was being fetched.
					removeDialog(3);
					String shoutcast;
					if (infoFinal != null && infoFinal != StreamInfo.empty())
					{
						String EOL = System.getProperty("line.separator");
						// Example: item title "Show" with song title "Song" gives "Show", two
						// blank line breaks, then "Song"; an empty song title leaves only the item
						// title.
						if (infoFinal.getSongTitle().length() > 0)
						{
							trackInfoTitle = itemFinal.title + EOL + EOL + infoFinal.getSongTitle();
						}
						else
						{
							trackInfoTitle = itemFinal.title;
						}
						// A non-zero status picks the online text; the listener counts and bitrate
						// follow, one per line.
						shoutcast = getString(
							infoFinal.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline
						) + EOL +
							getString(
								R.string.metadata_current_listeners,
								infoFinal.currentListeners,
								infoFinal.uniqueListeners
							) + EOL +
							getString(
								R.string.metadata_peak_listeners,
								infoFinal.peakListeners
							) + EOL +
							getString(
								R.string.metadata_max_listeners,
								infoFinal.maxListeners
							) + EOL +
							getString(
								R.string.metadata_bitrate,
								infoFinal.bitrate
							);
					}
					else
					{
						trackInfoTitle = itemFinal.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are cleared so onPrepareDialog hides those sections
					// for this path.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = itemFinal.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Every field is set before showDialog because onPrepareDialog(2) reads them
					// to fill the views.
					showDialog(2);

					hasNewHtml(itemFinal.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the playlist when present, persists its name under
	 * REPEAT_MODE with a synchronous commit, and shows the message only when non-empty; the
	 * options menu passes null, so it changes the mode without a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev381207.app648057.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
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

	/**
	 * The same click listener serves both buttons, so callers tell them apart by the which
	 * argument; dismissing with back goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String rationale, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(rationale)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	// Whether the cached file with this name exists on disk
	private boolean isCacheFilePresent(String fileName)
	{
		AudioCacheService cache = audioCache;
		// False when the cache service is not bound or the name is null or empty; otherwise the
		// service maps the name to a path that is checked on disk.
		return cache != null && fileName != null && fileName.length() > 0 && new File(cache.getFilePath(fileName)).exists();
	}

	/**
	 * The track info listeners call these three around filling the fields: the fetch is
	 * forgotten, the dialog starts at the top, and no item is pending any more.
	 */
	void clearTrackInfo()
	{
		pendingTrackTask = null;
	}

	void updateTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	void prepareTrackInfoDialog()
	{
		pendingTrack = null;
	}

	private boolean hasNewHtml(String html)
	{
		// A null lastBadHtml makes every non-null string count as new.
		return (html != null && !html.equals(this.lastBadHtml));
	}

	// Hand the loaded playlist over to the audio service, keeping its current track where possible
	private void showLoadedPlaylist(Playlist loadedPlaylist)
	{
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				// Prepared before any comparison between playlists below.
				Playlist.prepare();
				// When the service holds another playlist, the loaded one replaces it only if both
				// are the same playlist; then the service's current item is located in the loaded
				// list, first by item and then by URI, so playback keeps its place.
				if (!current.sameAs(playlist))
				{
					if (!current.isSamePlaylist(loadedPlaylist))
					{
						return;
					}
					int index = current.getCurrentIndex();
					// Example: the service's index 3 no longer points at its current item, so that
					// item is searched for in the loaded list; if found at 5, index 5 becomes
					// current, and if not found at all the loaded list's index is left alone.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index))
					{
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied so the rows show the right play or pause
				// state; with no service playlist the loaded one is handed over as it is.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 2;
		}
	}

	private void setStatusText(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			// Looked up on first use and cached; onStop and playTrack clear the cache so the view
			// is found again.
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Moves the playlist cursor, then, with a row item and a bound service, hands the playlist
	 * over and starts the play action at that index; a saved position from the cache service is
	 * passed as SEEK_TO so playback resumes there.
	 */
	private void playTrack(int playlistItem)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(playlistItem);
		}
		// The item is taken from the adapter, so nothing plays until updateAdapter has created
		// one.
		PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item;
		if (listAdapter != null)
		{
			item = listAdapter.getItem(playlistItem);
		}
		else
		{
			item = null;
		}
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", playlistItem);
			if (audioCache != null)
			{
				int position = audioCache.getDownloadProgress(item.uri);
				if (position >= 0)
				{
					intent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", position);
				}
			}
			startService(intent);
			// Dropped so the next status update looks the title view up again.
			trackTitleView = null;
			// The started flag is set before binding so onStop unbinds even if the connection
			// never arrives.
			if (!audioServiceBound)
			{
				audioServiceStarted = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and, for ringtones only, that the device has a phone; each
	 * failure shows its own toast, and success hands the item, folder and type to
	 * SetRingtoneService, whose result returns to SetRingtoneReceiver.
	 */
	private void setAsRingtone(int playlistItem, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(playlistItem))
				{
					item = playlist.getItem(playlistItem);
				}
				else
				{
					item = null;
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					// A missing TelephonyManager counts as having a phone, so only a reported
					// PHONE_TYPE_NONE blocks ringtones.
					boolean noPhone = telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
					if (noPhone && ringtoneType == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		// Accepts only the values setAsRingtone receives: 1 ringtone, 2 notification sound, 4
		// alarm sound; any other value throws.
		switch (ringtoneType)
		{
			case 4:
				resId = R.string.alarm_sound;
				break;
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	private static String buildEventName()
	{
		// Always returns "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Rebuilds the playlist from resource arrays in the manager: an empty playlist with the fixed
	 * id, current shuffle mode, repeat off and the episode activity is set as the manager's
	 * current one, then EXPAND fills it from the four arrays and saves it to the JSON file. The
	 * result returns as PLAYLIST_EXPANDED, and the refresh progress stays up until that broadcast
	 * or an ERROR_EXPANDING.
	 */
	private void refreshPlaylistFromResources()
	{
		Intent expandIntent = new Intent(
			"com.mivorio.dev381207.app648057.Podcast24289.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Podcast24289_PlaylistManager.class
		);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = "Podcast24289/podcast_playlist_648057_381207_24289";
		playlistBuilder.origin = Playlist.PlaylistOrigin.MANUAL;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.detailActivityClassName = "com.mivorio.dev381207.app648057.Podcast24289_Episode";
		Podcast24289_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		expandIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24289_track_files);
		expandIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24289_track_titles);
		expandIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24289_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24289_track_types);
		expandIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast24289_playlist.json");
		expandIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first call and afterwards only swaps in the new playlist and cache
	 * snapshot; it then restores the saved scroll row and handles any pending autoplay.
	 */
	private void updateAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCache, R.layout.podcast_list_row_podcast24289));
		}
		else
		{
			PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (listAdapter != null)
			{
				listAdapter.setPlaylist(playlist);
				if (audioCache != null)
				{
					listAdapter.setCacheSnapshot(audioCache);
				}
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// listIndex is the first fully visible row stored by savePlaybackPosition; 0 when none
			// was stored.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on another playlist; paused on this playlist keeps the paused
				// track.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				// The requested track is consumed even when nothing was played, so it never fires
				// twice.
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
				{
					// Returns without touching autoPlayPending when nothing is pending.
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * The playlist's mode wins, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffle = null;
		if (shuffle == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffle;
	}

	private void savePlaybackPosition()
	{
		if (layoutManager != null)
		{
			// -1 means no row is completely visible, stored as 0.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
			{
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					if (playlist != null)
					{
						// Playback state name and current index are stored beside the scroll row
						// in the activity's private preferences.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Before API 23 no runtime check exists for writing system settings, so it counts as
		// granted.
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * With the menu item present, progress shows now and the deferred flag is cleared; without it,
	 * the flag is set so onCreateOptionsMenu starts progress once the item exists.
	 */
	private void showRefreshProgress()
	{
		boolean startWhenReady;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		}
		else
		{
			startWhenReady = true;
		}
		refreshInProgress = startWhenReady;
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * The SAVE intent carries only the file name, so the playlist to write is handed to the
	 * manager first.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent(
			"com.mivorio.dev381207.app648057.Podcast24289.PlaylistManager.action.SAVE", null,
			this, Podcast24289_PlaylistManager.class
		);
		saveIntent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", "Podcast24289_playlist.json");
		Podcast24289_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder carries a reference to the service instance.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioServiceBound = true;

			if (playlist != null && audioService != null)
			{
				Playlist current = audioService.getPlaylist();
				// An empty service takes this playlist; a service already on the same playlist is
				// adopted instead, so the list shows the service's live state and current index.
				if (current == null || current.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				else
				{
					if (playlist.isSamePlaylist(current))
					{
						playlist = current;
						audioService.playerType = 2;
						audioService.setActive(true);

						PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (listAdapter != null)
						{
							listAdapter.setPlaylist(current);
						}
					}
				}

				// Any running scan is cancelled and a new one started, since the service state it
				// reads has just changed.
				if (cacheStatusTask != null)
				{
					cacheStatusTask.cancel(true);
				}
				cacheStatusTask = new CacheStatusTask();
				if (cacheStatusTask != null)
				{
					cacheStatusTask.execute();
				}

				// A track from the launching intent wins over the plain pending autoplay of track
				// 0.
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

			// Rebuilds the menu so goto_current_track visibility reflects the new service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag changes; the service reference stays until onDestroy.
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Same binder pattern as the audio service.
			audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;

			// Selects the shared cache file and merges this activity's own; onStart repeats this
			// when already bound, and a LOADED broadcast for either file restarts the scan.
			audioCache.selectFile("audio_cache.dat");
			audioCache.mergeFile("Podcast24289_cache.dat");

			if (audioService != null && playlist != null)
			{
				if (playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					audioService.setActive(true);
				}
			}

			PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (listAdapter != null)
			{
				listAdapter.setCacheSnapshot(audioCache);
			}

			if (cacheStatusTask != null)
			{
				cacheStatusTask.cancel(true);
			}
			cacheStatusTask = new CacheStatusTask();
			if (cacheStatusTask != null)
			{
				cacheStatusTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			// The adapter loses its snapshot so rows stop reading a disconnected service.
			playerSession = null;
			PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (listAdapter != null)
			{
				listAdapter.setCacheSnapshot(null);
			}
		}
	};

	/**
	 * Each run flips the current time view between visible and invisible, starting with invisible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so posted runnables run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// A position of -1 shows 0:00; otherwise the time is formatted from
					// milliseconds.
					int progress = audioService.getCurrentPosition();
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.formatMillis(progress));
					}
					else
					{
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}

					// Reschedules itself every second only while playing, so it stops once
					// playback pauses or ends.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private int displayRotation = -1;
	/**
	 * Track requested by the launching intent's AutoPlayTrack extra; -1 means none.
	 */
	private int autoPlayTrack = -1;

	////////////////////////////// PUBLIC API METHODS ///////////////////////////////////////////////

	@Override
	public void onEpisodeClick(int playlistItem)
	{
		// Negative positions come from rows without a valid index and are ignored.
		if (playlistItem < 0)
		{
			return;
		}
		Intent intent = new Intent(this, Podcast24289_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", playlistItem);
		// The episode activity reads the playlist from the manager, so it is set before launching;
		// the launch runs after the interstitial through ActivityLauncher.
		Podcast24289_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int playlistItem)
	{
		// Each entry uses the action as group id and the row index as item id. Remote items not
		// yet cached get download, cancel, stream and transport entries by cache state; local or
		// cached items get play, pause, stop, rewind and delete by playback state. Track info and
		// share are added for any valid row.
		boolean playing;
		if (playlist != null && playlist.isValidIndex(playlistItem))
		{
			AudioItem item = playlist.getItem(playlistItem);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCache != null)
			{
				CacheItem.CacheState state;
				// Branch for remote items that are neither local files nor cached.
				if (item != null && item.isRemote() && !item.isLocalFile() && !audioCache.isCached(item.uri))
				{
					if (cacheMenuEnabled)
					{
						String itemUrl = item.uri;
						boolean canDownload = false;
						if (audioCache != null)
						{
							state = audioCache.getStatus(itemUrl);
							// Download is offered only when the item is not queued, downloading,
							// downloaded or playing; download and play is also withheld while
							// streaming.
							canDownload = state != CacheItem.CacheState.QUEUED &&
								state != CacheItem.CacheState.DOWNLOADING &&
								state != CacheItem.CacheState.DOWNLOADED &&
								state != CacheItem.CacheState.PLAYING;
						}
						if (canDownload)
						{
							if (audioCache.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
							{
								menu.add(
									CONTEXT_DOWNLOAD_AND_PLAY,
									playlistItem,
									Menu.NONE,
									R.string.audio_context_menu_download_and_play
								);
							}
							menu.add(
								CONTEXT_DOWNLOAD_ONLY,
								playlistItem,
								Menu.NONE,
								R.string.audio_context_menu_download
							);
						}
					}

					String itemUrl = item.uri;
					boolean downloading = audioCache != null && audioCache.getStatus(itemUrl) == CacheItem.CacheState.DOWNLOADING;
					if (downloading)
					{
						menu.add(CONTEXT_CANCEL_DOWNLOAD, playlistItem, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}

					String itemUrl1 = item.uri;
					boolean canStream = false;
					if (audioCache != null)
					{
						state = audioCache.getStatus(itemUrl1);
						// Stream is offered unless the item is streaming, downloading, downloaded
						// or playing.
						canStream = state != CacheItem.CacheState.STREAMING &&
							state != CacheItem.CacheState.DOWNLOADING &&
							state != CacheItem.CacheState.DOWNLOADED &&
							state != CacheItem.CacheState.PLAYING;
					}
					if (canStream)
					{
						menu.add(CONTEXT_STREAM, playlistItem, Menu.NONE, R.string.audio_context_menu_stream);
					}

					// "playing" means this playlist is the service's and this row is its current
					// index, whatever the player's state.
					playing = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistItem);

					if (playing && audioService.isPlaying())
					{
						menu.add(CONTEXT_PAUSE, playlistItem, Menu.NONE, R.string.audio_context_menu_pause);
					}
					if (playing && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(CONTEXT_STOP, playlistItem, Menu.NONE, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0)
						{
							menu.add(CONTEXT_REWIND, playlistItem, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCache.getDownloadProgress(item.uri) > 0)
					{
						menu.add(CONTEXT_REWIND, playlistItem, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					playing = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistItem);
					// Local and cached rows read the state stored on the playlist, which
					// showLoadedPlaylist copies from the service.
					AudioService.PlaybackState playbackState = playlist.playbackState;

					if (!playing || playbackState != AudioService.PlaybackState.Playing)
					{
						// Play is offered unless this row is the current one and actually playing.
						menu.add(CONTEXT_PLAY, playlistItem, Menu.NONE, R.string.audio_context_menu_play);
					}
					if (playing)
					{
						// Current track from current playlist
						if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
						{
							menu.add(CONTEXT_PAUSE, playlistItem, Menu.NONE, R.string.audio_context_menu_pause);
						}
						if (playbackState != AudioService.PlaybackState.Stopped)
						{
							menu.add(CONTEXT_STOP, playlistItem, Menu.NONE, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getCurrentPosition() > 0)
						{
							menu.add(CONTEXT_REWIND, playlistItem, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCache.getDownloadProgress(item.uri) > 0)
					{
						// Not current track
						menu.add(CONTEXT_REWIND, playlistItem, Menu.NONE, R.string.audio_context_menu_rewind);
					}
					// Delete appears only for items whose file is in the cache.
					if (item != null && audioCache.isCached(item.uri))
					{
						menu.add(CONTEXT_DELETE, playlistItem, Menu.NONE, R.string.audio_context_menu_delete);
					}
				}
			}
			menu.add(CONTEXT_TRACK_INFO, playlistItem, Menu.NONE, R.string.audio_context_menu_track_info);
			if (shareInContextMenu)
			{
				menu.add(CONTEXT_SHARE, playlistItem, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast24289_activity_title);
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
		// Parent activity class names come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean isParentReachable()
	{
		// The helper is asked with this activity and "material".
		return activityHelper.isReachable(Podcast24289.this, "material");
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the code requestWriteSettingsPermission uses for the system settings screen.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// Once settings may be written, the saved request continues into the storage
				// permission step; a refusal drops it.
				if (pendingRequestCode != -1 && pendingPermissionGroup != -1)
				{
					ensureStoragePermission(pendingRequestCode, pendingPermissionGroup);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingPermissionGroup = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed()
	{
		super.onBackPressed();
	}

	public void onClick(View v)
	{
		// A null view is ignored.
		if (v == null) return;

		int id = v.getId();
		if (id == R.id.play)
		{
			// Play hands this playlist to the service and starts it at the playlist's current
			// index, or 0 without a playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int playlistItem = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", playlistItem);
				intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
				startService(intent);
				buildEventName();
				getActivityTitleForAnalytics();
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
			// When the service is playing this playlist it moves; otherwise only the local cursor
			// moves and the list is redrawn, so a later play starts from there.
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();

					// Refresh the playlist adapter
					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if (listAdapter != null) listAdapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(Podcast24289.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceMode.MANUAL);

					// Refresh the playlist adapter
					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if (listAdapter != null) listAdapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(Podcast24289.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode shuffle;
			// Toggles between two modes only, starting from the effective mode of getShuffleMode,
			// and stores the result on the playlist.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				shuffle = Playlist.ShuffleMode.SHUFFLE;
				Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
			}
			else
			{
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
				Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
			}
			if (playlist != null)
			{
				playlist.shuffleMode = shuffle;
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			String message;
			Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; no playlist counts as OFF, so the first
			// tap sets ONE_TRACK.
			switch (repeat)
			{
				case OFF:
				{
					repeat = Playlist.RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					break;
				}
				case ONE_TRACK:
				{
					repeat = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					break;
				}
				case ALL_TRACKS:
				{
					repeat = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					break;
				}
				default:
				{
					return;
				}
			}
			setRepeatMode(repeat, message);
		}
	}

	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		// The item id is the playlist index; -1 means the item is not from a row menu and goes to
		// the superclass.
		int playlistItem = item.getItemId();
		if (playlistItem == -1) return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			case CONTEXT_SET_AS_RINGTONE:
			{
				// Each sound action first makes sure system settings may be written, then goes
				// through the storage permission step; types 1, 2 and 3 become sound types 1, 2
				// and 4.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						ensureStoragePermission(1, playlistItem);
					}
					else
					{
						requestWriteSettingsPermission(1, playlistItem);
					}
				}
				break;
			}
			case CONTEXT_SET_AS_NOTIFICATION_SOUND:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						ensureStoragePermission(2, playlistItem);
					}
					else
					{
						requestWriteSettingsPermission(2, playlistItem);
					}
				}
				break;
			}
			case CONTEXT_SET_AS_ALARM_SOUND:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						ensureStoragePermission(3, playlistItem);
					}
					else
					{
						requestWriteSettingsPermission(3, playlistItem);
					}
				}
				break;
			}
			case CONTEXT_SHARE:
			{
				if (shareInContextMenu)
				{
					String title;
					if (playlist != null)
					{
						// The chosen item is described with its title, artist, album, date and URI
						// for the share text.
						AudioItem chosenPlaylistItem = playlist.getItem(playlistItem);
						if (chosenPlaylistItem != null)
						{
							title = describeItem(chosenPlaylistItem);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							title = null;
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						title = null;
					}
					if (title != null)
					{
						// An empty description falls back to listening_to with the name
						// ActivityIdResolver gives for activityId.
						if (title.length() == 0)
						{
							title = getString(
								R.string.listening_to,
								ActivityIdResolver.getActivityName(this, activityId)
							);
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, title);
						startActivity(intent);
					}
				}
				break;
			}
			case CONTEXT_TRACK_INFO:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(playlistItem);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						// The progress dialog's onPrepareDialog reads pendingTrack to start the
						// fetch, so it is set before showDialog.
						pendingTrack = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			case CONTEXT_DOWNLOAD_AND_PLAY:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(playlistItem);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						// A fresh request code keeps this PendingIntent from matching an earlier
						// one and reusing its extras.
						int requestCode = IdGenerator.nextId();
						PendingIntent playIntent = buildPlayIntent(this, playlist, playlistItem, audioItem.title, requestCode);
						if (playIntent == null)
						{
							Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG
							).show();
							return true;
						}
						// With the cache bound, the download starts directly; otherwise a DOWNLOAD
						// intent asks the service to download with autoplay and carries the same
						// play intent.
						if (audioCache != null)
						{
							audioCache.startDownload(audioItem.uri, false, true, playIntent);
						}
						else
						{
							Intent downloadIntent = new Intent(
								"com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class
							);
							downloadIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", playIntent);
							startService(downloadIntent);
						}
						buildEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}

			case CONTEXT_DOWNLOAD_ONLY:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(playlistItem);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						if (audioCache != null)
						{
							audioCache.download(audioItem.uri, false);
						}
						else
						{
							Intent downloadIntent = new Intent(
								"com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class
							);
							downloadIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case CONTEXT_CANCEL_DOWNLOAD:
			{
				if (playlist != null)
				{
					// Cancel only acts through a bound cache service.
					if (audioCache != null)
					{
						AudioItem audioItem = playlist.getItem(playlistItem);
						if (audioItem != null)
						{
							audioCache.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			}
			case CONTEXT_STREAM:
			// Stream and play share playTrack, which finds a saved position itself.
			case CONTEXT_PLAY:
			{
				playTrack(playlistItem);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case CONTEXT_PAUSE:
			{
				if (audioService != null)
				{
					boolean currentTrack = false;
					if (playlist != null)
					{
						// Pause and stop act only when this row is the service's current track of
						// this playlist.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistItem))
						{
							currentTrack = true;
						}
					}
					if (currentTrack)
					{
						audioService.playerType = 2;
						audioService.setActive(true);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case CONTEXT_STOP:
			{
				if (audioService != null)
				{
					boolean currentTrack = false;
					if (playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistItem))
						{
							currentTrack = true;
						}
					}
					if (currentTrack)
					{
						audioService.playerType = 2;
						audioService.setActive(true);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case CONTEXT_REWIND:
			{
				boolean refresh = false;
				if (audioService != null)
				{
					if (playlist != null)
					{
						boolean currentTrack = false;
						// For the current track, playback seeks to 0 and the saved position is
						// cleared; for other rows only the saved position is cleared, which needs
						// the cache. Either case needs a bound audio service.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistItem))
						{
							currentTrack = true;
						}
						if (currentTrack)
						{
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);

							if (audioCache != null)
							{
								audioCache.setProgress2(playlist.getUri(playlistItem), 0);
							}

							refresh = true;
						}
						else
						{
							if (audioCache != null)
							{
								audioCache.setProgress2(playlist.getUri(playlistItem), 0);
								refresh = true;
							}
						}
						if (refresh)
						{
							RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
							if (listAdapter != null)
							{
								listAdapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			}
			case CONTEXT_DELETE:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(playlistItem);
					if (audioItem != null)
					{
						if (audioCache != null)
						{
							// Without a bound cache a DELETE intent does the same through the
							// service.
							audioCache.deleteCachedFile(audioItem.uri);
						}
						else
						{
							Intent deleteIntent = new Intent(
								"com.mivorio.dev381207.app648057.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class
							);
							deleteIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			default:
			{
				// Unknown groups go to the superclass and its result is returned.
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast24289_activity_title);

		// Configure playlist recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (activityId == -1)
		{
			activityId = ActivityIdResolver.resolve(this);
		}

		boolean trackInfoActive;
		if (savedInstanceState != null)
		{
			// Saved state restores the dialog flags and texts; a pending item alone marks track
			// info as active, which later shortens the playlist max age.
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null)
			{
				trackInfoActive = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setStatusText(statusText);

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoActive = false;
		}

		Intent intent = getIntent();
		// The launching intent's track is read only on a fresh start, so recreation does not
		// trigger autoplay again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Default menu states
		autoPlayPending = false;

		// When the manager is not already loading, an expandable playlist is loaded with a one-day
		// max age (86400000 ms = 24 h), or 0 while track info was active; a plain playlist is
		// built here from the resource arrays and shown at once.
		if (!Podcast24289_PlaylistManager.isLoading(this))
		{
			// Determine if playlist is remote and expandable
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24289_track_types, R.array.Podcast24289_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				refreshPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.id = "Podcast24289/podcast_playlist_648057_381207_24289";
				playlistBuilder = playlistBuilder.addTracks(
					this,
					R.array.Podcast24289_track_files,
					R.array.Podcast24289_track_titles,
					R.array.Podcast24289_track_descriptions,
					R.array.Podcast24289_track_types
				);
				playlistBuilder.origin = Playlist.PlaylistOrigin.MANUAL;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				playlistBuilder.detailActivityClassName = "com.mivorio.dev381207.app648057.Podcast24289_Episode";

				playlist = playlistBuilder.build();

				updateAdapter();
			}
		}
		else
		{
			// While the manager is busy, the result will come as a broadcast; only the refresh
			// flags are set on a fresh start, and progress is shown if it is expanding.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24289_track_types, R.array.Podcast24289_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Podcast24289_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize ads
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adContainer);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation at creation is recorded.
		if (display != null) displayRotation = display.getRotation();
	}

	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			// Dialog 2 shows track info; the view is kept so onPrepareDialog can fill it each time
			// it is shown.
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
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
					.create();
			}
			// Dialog 3 is an indeterminate progress dialog; cancelling it stops the running fetch
			// only when one is tracked.
			case 3:
			{
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (pendingTrackTask != null)
						{
							pendingTrackTask.cancel(true);
							pendingTrackTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				return dlg;

			}
		}

		return super.onCreateDialog(id);
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean success = false;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// With sharing on, the share item shows as a toolbar action with its icon; otherwise it is
		// removed.
		if (shareMenuEnabled)
		{
			MenuItem itemShare = menu.findItem(R.id.share);
			if (itemShare != null)
			{
				itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				itemShare.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and a deferred progress request
		// is honoured once it exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		success = super.onCreateOptionsMenu(
			inflater,
			menu,
			true
		);
		return success;
	}

	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Initialize ads
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adContainer);
	}

	protected void onDestroy()
	{
		// The running info task is cancelled so its callback does not reach a destroyed activity.
		if (pendingTrackTask != null)
		{
			pendingTrackTask.cancel(true);
			pendingTrackTask = null;
		}
		pendingTrack = null;

		audioService = null;
		super.onDestroy();
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		boolean processed = true;
		int id = item.getItemId();
		switch (id)
		{
			case R.id.goto_current_track:
			{
				if (playlist != null && audioService != null)
				{
					boolean valid = playlist.isSamePlaylist(audioService.getPlaylist());
					int playlistItem = playlist.getCurrentIndex();
					// Opens the current episode only when the service is playing this playlist and
					// an index is set; otherwise a toast reports no current track.
					if (valid && playlistItem != -1)
					{
						intent = new Intent(this, Podcast24289_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", playlistItem);
						Podcast24289_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
			case R.id.preferences:
			{
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					// Repeat choices from the menu pass no message, so no toast appears; without a
					// playlist they fall through to the superclass.
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					processed = false;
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
					processed = false;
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
					processed = false;
				}
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					playlist.shuffleMode = shuffle;
				}
				// Shuffle choices set the playlist mode but still return false so the superclass
				// also receives them.
				processed = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) {
					playlist.shuffleMode = shuffle;
				}
				processed = false;
				break;
			}
			case R.id.share:
			{
				String title = "";
				// Share prefers the service's now playing text, skipping the no_track placeholder,
				// followed by the current URI; then the playlist's current item; then the activity
				// name.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String metaTitle = audioService.getNowPlayingText();
					if (metaTitle != null && metaTitle.length() > 0 && !metaTitle.equals(getString(R.string.no_track)))
					{
						title = getString(R.string.listening_to, metaTitle);
					}

					AudioItem stream = audioService.getCurrentItem();
					if (stream != null)
					{
						if (title.length() > 0) title += " ";
						title += stream.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					title = describeItem(playlist.getCurrentItem());
				}
				if (title.length() == 0)
				{
					title = getString(
						R.string.listening_to,
						ActivityIdResolver.getActivityName(this, activityId)
					);
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
				break;
			}
			case R.id.refresh:
			{
				// The scroll row is saved first so updateAdapter can restore it after the playlist
				// is expanded.
				savePlaybackPosition();
				refreshPlaylistFromResources();
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			}
			default:
			{
				processed = false;
				break;
			}
		}
		if (!processed) return super.onOptionsItemSelected(item);

		return true;
	}

	protected void onPause()
	{
		super.onPause();

		// Scroll row and playback state are stored every time the activity leaves the foreground.
		savePlaybackPosition();

		retainingInstance = false;
	}

	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Each of the five sections (title, artist, album, year, stream details, description) is
		// refreshed from its field; sections with an empty string have heading, line and text set
		// to GONE.
		if (id == 2)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleView.setText(trackInfoTitle);
						}
						else
						{
							// A missing title shows the track_has_no_title text instead of an
							// empty line.
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after layout, when the new text
								// has a height to scroll within.
								scrollView.post(
									new Runnable()
									{
										@Override
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									}
								);
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == 3)
		{
			AudioItem item = pendingTrack;
			if (item != null)
			{
				// Live streams fetch stream metadata unless the URI matches lastBadHtml, which
				// shows the dialog without stream details straight away.
				if (item.type.isLiveStream())
				{
					String html = item.uri;
					if (hasNewHtml(html))
					{
						pendingTrack = item;
						MetadataTask task = new MetadataTask(new Podcast24289StreamInfoListener(this, item));
						pendingTrackTask = task;
						task.execute(html);
					}
					else
					{
						// Metadata for this HTML already failed to load, so show the version without metadata again
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else
				{
					// Other items get their tags read; the listener shows them without stream
					// details.
					pendingTrack = item;

					final AudioItem itemFinal = item;
					final TrackInfoListener callback = new Podcast24289TrackInfoListener(this, item);

					if (item.isAsset())
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						pendingTrackTask = assetInfoTask;
						try
						{
							String uriString = item.uri;
							String playlistFolder = playlist != null ? playlist.folder : null;
							String assetName;
							if (playlistFolder != null && !"".equals(playlistFolder))
							{
								// Example: folder "audio" and uri "ep1.mp3" open the asset
								// "audio/ep1.mp3"; without a folder the uri is the asset name.
								assetName = playlistFolder + "/" + uriString;
							}
							else
							{
								assetName = uriString;
							}

							AssetFileDescriptor afd = getAssets().openFd(assetName);
							assetInfoTask.execute(afd);
						}
						catch (IOException ioe)
						{
							// When the asset cannot be opened, the pending fetch is cleared and
							// the dialog is shown with no stream info on the next handler turn.
							ioe.printStackTrace();
							pendingTrackTask = null;
							pendingTrack = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(itemFinal, null);
									}
								});
							}
						}
					}
					else
					{
						// Items that are not assets get their tags read from the URI.
						RemoteMetadataTask task = new RemoteMetadataTask(callback);
						pendingTrackTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// With no item pending the progress dialog has nothing to wait for, so it is
				// removed on the next handler turn.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The same test as goto_current_track in onOptionsItemSelected decides whether the item
		// shows.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			boolean visible = false;
			if (playlist != null && audioService != null)
			{
				boolean valid = playlist.isSamePlaylist(audioService.getPlaylist());
				int playlistItem = playlist.getCurrentIndex();
				visible = valid && playlistItem != -1;
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1, 2 and 3 are the ringtone types from ensureStoragePermission; a grant
		// calls setAsRingtone with the saved index and sound type 1, 2 or 4.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0)
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setAsRingtone(pendingPermissionGroup, 1);
					}
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0)
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setAsRingtone(pendingPermissionGroup, 2);
					}
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0)
				{
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setAsRingtone(pendingPermissionGroup, 4);
					}
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// The pending request is cleared whatever the outcome.
		pendingRequestCode = -1;
		pendingPermissionGroup = -1;
	}

	protected void onRestart()
	{
		super.onRestart();
		// For expandable playlists, returning to the activity rebuilds from resources when the
		// last manager status was EXPANDED, or reloads the saved file with a one-day max age when
		// it was SAVED.
		if (playlistExpandable)
		{
			AdLoader.reset();
			PlaylistStatus playlistStatus = Podcast24289_PlaylistManager.getStatus(Podcast24289.this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				refreshPlaylistFromResources();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				refreshPlaylist(86400000L);
			}
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void onResume()
	{
		super.onResume();
	}

	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being kept across a configuration change; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		AudioItem item;
		View scrollView;
		item = pendingTrack;
		if (item != null)
		{
			outState.putParcelable("GettingTrackInfo", item);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken only while the info dialog shows; otherwise no offset is
		// saved and restore falls back to 0.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	protected void onStart()
	{
		super.onStart();

		// Determine the stream player type
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Start audio service and bind to it
		if (!audioServiceBound && !audioServiceStarted)
		{
			audioServiceStarted = true;
			Intent playIntent = new Intent("com.mivorio.dev381207.app648057.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
			bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Start cache service and bind to it
		if (!cacheServiceBound && !cacheServiceStarted)
		{
			// The cache service is started as well as bound, with BIND_IMPORTANT; when already
			// bound, its cache files are selected again instead.
			cacheServiceStarted = true;
			Intent cacheIntent = new Intent(
				"com.mivorio.dev381207.app648057.AudioCache.action.START", null,
				getApplicationContext(), AudioCacheService.class
			);
			startService(cacheIntent);
			bindService(
				cacheIntent, cacheServiceConnection,
				BIND_AUTO_CREATE | BIND_IMPORTANT
			);
		}
		else if (cacheServiceBound)
		{
			if (audioCache != null)
			{
				audioCache.selectFile("audio_cache.dat");
				audioCache.mergeFile("Podcast24289_cache.dat");
			}
		}

		// Attach receiver for relevant broadcast messages
		if (cacheReceiver == null)
		{
			// The cache receiver hears download, status, cache and error broadcasts in the default
			// category.
			IntentFilter intentFilter;
			intentFilter = new IntentFilter(
				"com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED"
			);
			intentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}

		if (audioReceiver == null)
		{
			IntentFilter intentFilter;
			intentFilter = new IntentFilter(
				"com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED"
			);
			intentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter;
			intentFilter = new IntentFilter(
				"com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_SET"
			);
			intentFilter.addAction("com.mivorio.dev381207.app648057.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter;
			intentFilter = new IntentFilter(
				"com.mivorio.dev381207.app648057.Podcast24289.PlaylistManager.broadcast.PLAYLIST_LOADED"
			);
			intentFilter.addAction("com.mivorio.dev381207.app648057.Podcast24289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev381207.app648057.Podcast24289.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev381207.app648057.Podcast24289.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev381207.app648057.Podcast24289.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved when no save is already running.
		if (playlistExpandable && !Podcast24289_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheStatusTask != null)
		{
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// Unbinds whenever a bind was issued, even if the connection never arrived.
		if (audioServiceBound || audioServiceStarted)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceStarted = false;
		}

		PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (listAdapter != null)
		{
			listAdapter.setCacheSnapshot(null);
		}

		// The cache is saved while the reference is still set, before it is nulled below.
		AudioCacheService.saveCache(this, audioCache);
		if (cacheServiceBound || cacheServiceStarted)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			audioCache = null;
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

		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh progress, since its completion broadcast will not reach a stopped
		// activity.
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int titleColor)
	{
		// -1 means no swatch colour, so the previous accent stays.
		if (rgb != -1)
			accentColor = rgb;
	}

	protected void onUserLeaveHint()
	{
	}

	protected void setContentView()
	{
		// The activity always uses the audio_main layout.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Broadcast receiver for AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// A status change for any item redraws the whole list.
			if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null)
				{
					listAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (playlist != null)
					{
						playlist.indexOfUri(fromUri);
					}
				}
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
				// A deletion is reported only when the URI belongs to this playlist.
				if (fromUri != null && fromUri.length() > 0 && playlist != null)
				{
					int index = playlist.indexOfUri(fromUri);
					if (index != -1)
					{
						Toast.makeText(Podcast24289.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action))
			{
				String s = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
				// Only loads of the two cache files this activity selects restart the scan and
				// redraw the list.
				if (s != null && (s.equals("audio_cache.dat") || s.equals("Podcast24289_cache.dat")))
				{
					if (cacheStatusTask != null)
					{
						cacheStatusTask.cancel(true);
					}
					cacheStatusTask = new CacheStatusTask();
					if (cacheStatusTask != null)
					{
						cacheStatusTask.execute();
					}

					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if (listAdapter != null)
					{
						listAdapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
				// Non-empty error messages from the cache service are shown as toasts.
				if (error != null && error.length() > 0)
				{
					Toast.makeText(Podcast24289.this, error, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Broadcast receiver for AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's playlist.
			if (!isPlayingCurrentPlaylist()) return;

			if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
				intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) listAdapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
				if (seekBar != null)
				{
					int progress = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
					// The maximum is set from the service's duration before the position from the
					// broadcast, so the bar scale matches the track.
					seekBar.setMax(audioService.getDuration());
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatMillis(progress));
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
				String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					// Player errors replace the title line with the message.
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Broadcast receiver for PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean autoPlay = false;
			if ("com.mivorio.dev381207.app648057.Podcast24289.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// autoPlay is decided before the playlist field is replaced, comparing the
				// service's playlist with the previous one.
				autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Shuffle is read before replacement, so it carries over from the old playlist;
				// repeat is reset to OFF.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast24289_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = (repeatMode);
					playlist.shuffleMode = (shuffleMode);

					// The service gets the playlist first, then the adapter is rebuilt, then the
					// playlist is written back to the JSON file.
					showLoadedPlaylist(playlist);
					updateAdapter();
					savePlaylist();

					if (autoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev381207.app648057.Podcast24289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A saved playlist that cannot be loaded is rebuilt from resources.
				refreshPlaylistFromResources();
			}
			else if ("com.mivorio.dev381207.app648057.Podcast24289.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Podcast24289_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = (repeatMode);
					playlist.shuffleMode = (shuffleMode);

					showLoadedPlaylist(playlist);
					updateAdapter();

					// The EXPAND request already asked the manager to save, so no save is issued
					// here.
					if (autoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				// Progress is hidden whether or not a playlist came back.
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev381207.app648057.Podcast24289.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev381207.app648057.Podcast24289.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String errorStatus = intent.getStringExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS");
				if (errorStatus != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							// Only expansion failures end the refresh progress.
							hideRefreshProgress();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Broadcast receiver for SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Both ringtone broadcasts are matched and end without any change in this activity.
			if ("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev381207.app648057.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}


	// Brings the cache states of the playlist items in line with the files on disk and the player state
	final class CacheStatusTask
		extends AsyncTask<Void, Void, Boolean>
	{
		public CacheStatusTask()
		{
		}

		protected void onCancelled()
		{
		}

		/**
		 * Runs off the UI thread and reads audioService as it is when each item is visited;
		 * playlist and audioCache are read once at the start. It checks isCancelled for every item
		 * so that onStop can stop it.
		 * It returns true when any cache entry changed, so onPostExecute redraws the list.
		 */
		protected Boolean doInBackground(Void... void1)
		{
			boolean needUpdate = false;
			final AudioCacheService audioCache = Podcast24289.this.audioCache;
			final Playlist playlist = Podcast24289.this.playlist;
			if (playlist != null && audioCache != null)
			{
				// Storage and download permission are read once per run.
				boolean storageMounted = StorageUtils.isExternalStorageAvailable();
				boolean resumeDownloads = StorageUtils.isDownloadAllowed();

				if (audioService != null)
				{
					boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service is not on this playlist, an empty item is used so no row
					// matches the current track.
					AudioItem playingItem = playlistActive ? audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = playlist.size();
					for (int i = 0; i < playlistSize; i++)
					{
						if (isCancelled()) break;

						AudioItem item = playlist.getItem(i);
						if (item == null) continue;

						String itemUrl = item.uri;
						boolean currentTrack = item.isSameAs(playingItem);
						CacheItem.CacheState state;
						// Entries flagged cached lose the flag when their file is gone; DOWNLOADED
						// entries without the flag gain it if the file exists or fall back to
						// NONE.
						if (audioCache.isInMap(itemUrl))
						{
							CacheItem cacheItem = audioCache.getCacheItem(itemUrl);
							if (cacheItem.cached)
							{
								// Mark as unavailable when the cached file is gone
								if (!(storageMounted && isCacheFilePresent(cacheItem.fileName)))
								{
									audioCache.setCached(itemUrl, false);
									needUpdate = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (storageMounted && isCacheFilePresent(cacheItem.fileName))
								{
									audioCache.setCached(itemUrl, true);
								}
								else
								{
									audioCache.setStatus(itemUrl, CacheItem.CacheState.NONE);
								}
								needUpdate = true;
							}

							state = cacheItem.state;
							// Queued downloads of remote, non-live items are restarted when
							// downloads are allowed.
							if (resumeDownloads && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isRemote() && !item.type.isLiveStream())
								{
									audioCache.download(item.uri, false);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
							{
								// A row left in PLAYING or STREAMING that is not the service's
								// current track is set to STOPPED.
								if (!playlistActive || !currentTrack)
								{
									audioCache.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
									needUpdate = true;
								}
							}
						}

						// If item matches player current playlist and currently playing item, update its state accordingly
						if (playlistActive && currentTrack)
						{
							// The current track's state follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused; other states leave it as it is.
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
								{
									audioCache.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
								}
								else
								{
									audioCache.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
								}
								needUpdate = true;
							}
							else if (audioService.isPaused())
							{
								audioCache.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
								needUpdate = true;
							}
						}
					}
				}
				else
				{
					// Without an audio service only file presence is reconciled; the continue
					// statements skip entries that need no change, so needUpdate stays false for
					// them.
					int playlistSize = playlist.size();
					for (int i = 0; i < playlistSize; i++)
					{
						if (isCancelled()) break;

						AudioItem item = playlist.getItem(i);
						if (item == null) continue;
						String itemUrl = item.uri;

						if (audioCache.isInMap(itemUrl))
						{
							CacheItem cacheItem = audioCache.getCacheItem(itemUrl);
							if (cacheItem.cached)
							{
								// Mark as unavailable when the cached file is gone
								if (storageMounted && isCacheFilePresent(cacheItem.fileName))
								{
									continue;
								}
								audioCache.setCached(itemUrl, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}
								if (storageMounted && isCacheFilePresent(cacheItem.fileName))
								{
									audioCache.setCached(itemUrl, true);
								}
								else
								{
									audioCache.setStatus(itemUrl, CacheItem.CacheState.NONE);
								}
							}

							needUpdate = true;
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = audioCache;
			}
			return new Boolean(needUpdate);
		}

		// Invoked on the UI thread after the background computation finishes
		protected void onPostExecute(Boolean result)
		{
			// A cancelled task never redraws, so a superseded scan cannot overwrite a newer one.
			if (!isCancelled())
			{
				if (result)
				{
					if (recyclerView != null)
					{
						RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
						if (listAdapter != null) listAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
