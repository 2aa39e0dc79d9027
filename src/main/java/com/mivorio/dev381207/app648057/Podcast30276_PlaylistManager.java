/*
 * Runs playlist work on a background IntentService: it loads a saved playlist, expands the current
 * one with tracks from string-array resources, and saves it, reporting each outcome through local
 * broadcasts. onStartCommand runs on the main thread and acts on cancel requests at once, while
 * onHandleIntent handles the other actions one at a time on the worker thread. The last loaded or
 * expanded playlist lives in a static field, so expand and save act on whatever a previous load or
 * setCurrentPlaylist left there. Each status change is also written to private shared preferences,
 * so the static query methods can read it from any context.
 */
package com.mivorio.dev381207.app648057;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev381207.app648057.Playlist.PlaylistBuilder;
import com.mivorio.dev381207.app648057.Playlist.PlaylistLoader;
import com.mivorio.dev381207.app648057.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast30276_PlaylistManager extends IntentService {
	// actions
	static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev381207.app648057.Podcast30276.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev381207.app648057.Podcast30276.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev381207.app648057.Podcast30276.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL_PLAYLIST = "com.mivorio.dev381207.app648057.Podcast30276.PlaylistManager.action.CANCEL";

	// broadcasts
	static final String BROADCAST_LOADED = "com.mivorio.dev381207.app648057.Podcast30276.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_NOT_LOADED = "com.mivorio.dev381207.app648057.Podcast30276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_EXPANDED = "com.mivorio.dev381207.app648057.Podcast30276.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_SAVED = "com.mivorio.dev381207.app648057.Podcast30276.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev381207.app648057.Podcast30276.PlaylistManager.broadcast.ERROR";

	// extras
	static final String EXTRA_FILENAME = "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE = "com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev381207.app648057.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Assigned in onCreate; every broadcast goes through it, so it must be set before any intent
	 * is handled.
	 */
	private LocalBroadcastManager broadcastManager = null;
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Replaced by each load and each save; onStartCommand and onDestroy cancel whichever loader is
	 * current by setting its state.
	 */
	private volatile PlaylistLoader loader = null;
	private volatile PlaylistBuilder expander;
	/**
	 * In-memory copy of the status; broadcasts read it for EXTRA_STATUS, so it must be set before
	 * a broadcast is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance and is shared with the static getter and
	 * setter below.
	 */
	private static Playlist currentPlaylist;
	private static final String STATUS_PREFS_NAME = "com.mivorio.dev381207.app648057.Podcast30276.PlaylistManager";

	public Podcast30276_PlaylistManager() {
		super("Podcast30276_PlaylistManager");
	}

	static Intent createLoadIntent(Context caller, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, caller,
				Podcast30276_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Set first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age is one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
						86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// if playlist is null the status already holds the reason
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// broadcast success
							Intent loaded = new Intent();
							loaded.setAction(BROADCAST_LOADED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only on success, so a failed load keeps the previous
							// playlist.
							currentPlaylist = playlist;
							loaded.putExtra(EXTRA_FILENAME, filename);
							loaded.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(loaded);
						}
					} else {
						// broadcast failure
						Intent notLoaded = new Intent();
						notLoaded.setAction(BROADCAST_NOT_LOADED);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Usually STALE, NOT_FOUND or ERROR_LOADING; if the loader fails without
						// an exception, loadPlaylist sets nothing and this still reads LOADING.
						notLoaded.putExtra(EXTRA_STATUS, status.name());
						notLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoaded);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so a concurrent setCurrentPlaylist cannot swap the playlist
				// partway through.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playId = playlist.id;
					// A missing extra yields 0, which is not a valid resource id, and
					// Resources.getStringArray throws NotFoundException for it, so callers must
					// supply all four ids.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					final int titlesId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder starts from the old id and title, copies the remaining
							// metadata, then appends tracks from the four parallel arrays.
							expander = new PlaylistBuilder(playlist.id,
									playlist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descs = res.getStringArray(descId);
								String[] types = res.getStringArray(typesId);
								expander.author = playlist
										.author;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								expander.link = playlist.link;
								newPlaylist = expander.addTracks(files, titles, descs,
										types).build();
							}
						}
					}
					// A cancelled builder outranks a built playlist, so cancellation is reported
					// even if build() returned one.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playId);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before currentPlaylist changes and before the
							// broadcast goes out.
							AudioService.onPlaylistExpanded(newPlaylist);
							// broadcast success
							if (newPlaylist != null) {
								Intent expanded = new Intent();
								expanded.setAction(BROADCAST_EXPANDED);
								expanded.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								expanded.putExtra(EXTRA_PLAYLIST_ID,
										newPlaylist.id);
								broadcastManager.sendBroadcast(expanded);
							}
							// Runs after the EXPANDED broadcast, so listeners see EXPANDED before
							// SAVED or ERROR.
							if (save) {
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist, the error carries neither a filename nor an id.
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current; a null playlist or filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null on a stale, missing, failed or cancelled load; only the first three set a
	 * status here.
	 */
	private Playlist loadPlaylist(final String name, final long maxAge) {
		Playlist playlist = null;
		// create a new loader each time
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before loading, so age is measured from the request, not from when
				// loading finished.
				final long requestEpochMillis = System.currentTimeMillis();
				loader.load(this, name);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long loadedAtEpoch = loader.timestamp;
					final long age = requestEpochMillis - loadedAtEpoch;
					// With maxAge 86400000 and a timestamp 25 hours before the request, age is
					// 90000000, which is above maxAge, so the result is STALE. A timestamp in the
					// future gives a negative age and is also stale. A maxAge of 0 or less skips
					// the check.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// no saved playlist
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reassigns loader to one wrapping the given playlist, so a later cancel targets this save's
	 * loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Set again here because the expand path reaches this method without having set
			// SAVING.
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (success) {
			setStatus(PlaylistStatus.SAVED);
			Intent saved = new Intent();
			saved.setAction(BROADCAST_SAVED);
			saved.addCategory(Intent.CATEGORY_DEFAULT);
			saved.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(saved);
		} else {
			// Bad arguments and an IOException both end up here.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so getStatus called right after sees the new value, at the
	 * cost of blocking the worker thread.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// stop any loading of content
		if (this.status != PlaylistStatus.SAVING) { // don't cancel saving
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				// The loader is cancelled by setting its state directly, while the builder is
				// cancelled through cancel().
				loader.state = LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(STATUS_PREFS_NAME,
				Context.MODE_PRIVATE);
		// If nothing was ever written, this returns UNKNOWN. Stored values always come from
		// name(), so valueOf maps them back.
		if (prefs != null && prefs.contains("STATUS")) {
			String statusStr = prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Read at send time, so it carries the status the caller set just before.
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}

	/**
	 * Matches the prefix of the action and broadcast constants, but not the extras, which lack the
	 * "Podcast30276." segment.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev381207.app648057.Podcast30276.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets callers provide the playlist for expand or save without running a load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These query methods read the persisted status rather than the instance field, so they work
	 * without a reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread so it takes effect at once instead of waiting
		// behind queued intents.
		if (intent != null
				&& ACTION_CANCEL_PLAYLIST.equals(intent
						.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf asks the service to stop, which leads to onDestroy cancelling any loader or
			// builder that is still pending.
			stopSelf();
		}
		// The cancel intent is still passed to super and queued, so it later reaches
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
