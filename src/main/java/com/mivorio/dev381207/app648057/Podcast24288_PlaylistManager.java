/*
 * Runs playlist work on an IntentService worker thread, one intent action at a time: it loads a
 * stored playlist, expands the current playlist with tracks from string-array resources, or saves
 * it. Results go out as local broadcasts carrying the filename, the playlist id or the status
 * name. Each status change is also written to private shared preferences, so static helpers can
 * read it from any context. The static currentPlaylist is the input for expand and save, so a load
 * or setCurrentPlaylist must come first. A cancel intent is handled in onStartCommand, which flags
 * the worker and stops the service.
 */
package com.mivorio.dev381207.app648057;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast24288_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "com.mivorio.dev381207.app648057.Podcast24288.PlaylistManager";

	private static final String ACTION_LOAD = "com.mivorio.dev381207.app648057.Podcast24288.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev381207.app648057.Podcast24288.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev381207.app648057.Podcast24288.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev381207.app648057.Podcast24288.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev381207.app648057.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev381207.app648057.Podcast24288.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev381207.app648057.Podcast24288.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev381207.app648057.Podcast24288.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev381207.app648057.Podcast24288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev381207.app648057.Podcast24288.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** Default maximum playlist age (one day) when the load intent has none. */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so it outlives one service instance and is shared with the static getter and setter.
	 * Expand and save read it, and load and expand replace it only on success.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark these
	 * cancelled while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * In-memory copy of the last status. broadcastError and the PLAYLIST_NOT_LOADED broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a cancel intent, and checked by the load and expand paths.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * The Android service needs to have a public constructor without any
	 * arguments.
	 */
	public Podcast24288_PlaylistManager() {
		super("Podcast24288_PlaylistManager");
	}

	/**
	 * Creates an Intent for this service to perform action <code>Load</code>
	 * with the given parameters.
	 */
	static Intent createLoadIntent(final Context context,
			final String localFilename) {
		// Passing 0 as the age turns off the staleness check in loadPlaylist, so an old stored
		// playlist still loads. A load intent without this extra gets the one-day default instead.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Podcast24288_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, localFilename);
		// No age limit
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Loads the playlist from local storage
	 * 
	 * @param filename
	 *            The filename
	 * @param maxAgeMillis
	 *            The maximum age of the stored playlist, or 0 for no limit
	 * @return The loaded playlist, or null
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		PlaylistStatus newStatus = null;
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}

		try {
			// The time is taken before loading, so the age is measured from when the load started.
			long millis = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled or failed load returns null without changing the status, so it stays
			// LOADING as set by onHandleIntent.
			if (loader.isCancelled() || loader.isFailed()) {
				return null;
			}
			long age = millis - loader.timestamp;
			// Checked only when a limit is set. With a limit of 86400000 and a stored timestamp
			// 90000000 ms before now, the age exceeds the limit and the result is STALE. A
			// timestamp later than now gives a negative age and is also treated as stale.
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.getPlaylist(this);
			newStatus = PlaylistStatus.FRESH;
			setStatus(newStatus);
			// AudioService is told before the caller broadcasts PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException fnf) {
			newStatus = PlaylistStatus.NOT_FOUND;
			setStatus(newStatus);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
			setStatus(newStatus);
		}
		
		return playlist;
	}
	
	/**
	 * Gets the status from the shared preferences if present.
	 * 
	 * @param context
	 *            The context
	 * @return Playlist Status
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		// Reads the same key that setStatus writes. With no stored value the result is UNKNOWN.
		// Stored text that is not a PlaylistStatus name makes valueOf throw
		// IllegalArgumentException.
		String key = "STATUS";
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(key)) {
			status = PlaylistStatus.valueOf(prefs.getString(key,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Provides the shared preferences key prefix for this class
	 * 
	 * @return Shared preferences key prefix
	 */
	public static String getPrefix() {
		return PREFS_NAME + ".";
	}

	/**
	 * Sets the current playlist
	 * 
	 * @param currentPlaylist
	 *            The curent playlist
	 */
	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Podcast24288_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/* Helper functions */
	
	/**
	 * Saves a new playlist
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename ends as ERROR_SAVING with an error
		// broadcast, so callers need not check these first.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// The status stays SAVING for the whole write, which keeps onDestroy from cancelling this
		// loader.
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
			// Success returns here. Only the IOException path falls through to the error report
			// below.
			return;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the status and stores the new status to shared preferences.
	 * 
	 * @param newStatus
	 *            The new status
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// The field is updated first so that broadcastError, which reads it, sends the new status.
		// commit writes synchronously, so static readers see the change once this returns.
		status = newStatus;

		String key = "STATUS";
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, newStatus.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Sends an error broadcast intent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the failure reason from this status name, so setStatus must run before
		// each call.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * ContextWrapper without a reference to the running service.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast is sent from onHandleIntent, which runs only after
		// onCreate.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not interrupted
		if (status != PlaylistStatus.SAVING) {
			if (loader != null
					&& (loader.isRunning() || loader
							.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Unlike the loader, the expander is cancelled whatever the status.
		if (expander != null
				&& (expander.isPending() || expander
						.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// The status is persisted as LOADING before any check, so isLoadingOrExpanding
				// reports true as soon as the worker takes this intent.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent
						.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS,
								DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// A cancel that arrived during loading wins over the load result. Even a fully
				// read playlist is dropped and reported as CANCELLED_LOADING, and currentPlaylist
				// is left unchanged. The expander test also catches a cancel left over from an
				// earlier expand.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (this.expander != null && expander
								.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Null here covers STALE, NOT_FOUND, ERROR_LOADING and a failed loader. The status
				// extra tells these apart, and for a failed loader it is still LOADING.
				if (playlist == null) {
					Intent loadIntent = new Intent();
					loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadIntent.putExtra(EXTRA_STATUS, status.name());
					loadIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(loadIntent);
					return;
				}
				if (playlist != null) {
					Intent loadIntent = new Intent();
					loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only on success, so a later expand or save works
					// on this playlist.
					currentPlaylist = playlist;
					loadIntent.putExtra(EXTRA_FILENAME, filename);
					loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadIntent);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Expansion starts from currentPlaylist. If it is null, no load or
				// setCurrentPlaylist came first, and the request ends as ERROR_EXPANDING.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = sourcePlaylist.id;

				// Any missing resource-id extra defaults to 0.
				final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID,
						0);
				final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID,
						0);
				final int resIdDescriptions = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int resIdTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
						0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test, and savePlaylist then reports
				// ERROR_SAVING. Saving also needs the flag set to true.
				final boolean save = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
				} else if (sourcePlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The builder keeps the source id and title and copies the author,
						// description, image and link, so the result differs from the source only
						// in its tracks.
						expander = new Playlist.PlaylistBuilder(sourcePlaylist.id,
								sourcePlaylist.title);
						if (expander != null) {
							// Get resources (may throw exceptions)
							String[] files = res.getStringArray(resIdFiles);
							String[] names = res.getStringArray(resIdTitles);
							String[] extras = res.getStringArray(resIdDescriptions);
							String[] itemTypes = res	.getStringArray(resIdTypes);
							
							expander.author = sourcePlaylist.author;
							expander.description = sourcePlaylist.description;
							expander.imageUrl = sourcePlaylist.imageUrl;
							expander.link = sourcePlaylist.link;
	
							// Perform expansion
							playlist = expander.addTracks(files, names, extras,
									itemTypes).build();
						}
					}
				}

				// Checked after the build, so a cancel during addTracks discards any built
				// playlist and reports CANCELLED_EXPANDING with the source id.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						// The EXPANDED broadcast goes out before any save, so receivers see it
						// first and then PLAYLIST_SAVED or an error.
						Intent loadIntent = new Intent();
						loadIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadIntent);
					}

					if (save) {
						savePlaylist(playlist, filename);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and set again inside savePlaylist when its inputs are
				// present.
				setStatus(PlaylistStatus.SAVING);

				// savePlaylist reports a missing playlist or filename as an error.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// Intercepted in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// onStartCommand runs on the main thread, so a cancel takes effect while the worker is
		// busy. The intent is still handed to super, which queues it, and onHandleIntent does
		// nothing for this action.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// stopSelf ends the service, and onDestroy then cancels the expander and, unless a
			// save is running, the loader.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
