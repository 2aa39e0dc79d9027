/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. It also writes a status value to
 * SharedPreferences so other components can query it through the static readStatus helpers. A load
 * reads a file through Playlist.PlaylistLoader, rejects copies older than a maximum age and stores
 * the result in the static currentPlaylist. An expand builds a new playlist from that current one
 * plus track data held in string-array resources, and a save writes currentPlaylist to a file, so
 * both need a prior successful load or a call to setCurrentPlaylist. Cancel requests are caught in
 * onStartCommand on the main thread, which sets flags that the worker checks after loading or
 * building.
 */
package com.mivorio.dev381207.app648057;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast24292_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns it in onHandleIntent while onStartCommand and
     * onDestroy read and cancel it on the main thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Static, so the loaded playlist outlives this service instance and can be read or replaced by
     * other classes through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Only onStartCommand writes this flag, and only ever sets it to true, so within one service
     * instance later LOAD and EXPAND requests see it as cancelled.
     */
    private volatile boolean cancelled;
	/**
	 * In-memory copy of the status that setStatus also persists; broadcastError and the not-loaded
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String ACTION_EXPAND   = "com.mivorio.dev381207.app648057.Podcast24292.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD     = "com.mivorio.dev381207.app648057.Podcast24292.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL   = "com.mivorio.dev381207.app648057.Podcast24292.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE     = "com.mivorio.dev381207.app648057.Podcast24292.PlaylistManager.action.SAVE";

	public static final String BROADCAST_PLAYLIST_LOADED     = 
	        "com.mivorio.dev381207.app648057.Podcast24292.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.mivorio.dev381207.app648057.Podcast24292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED   = 
	        "com.mivorio.dev381207.app648057.Podcast24292.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED      = 
	        "com.mivorio.dev381207.app648057.Podcast24292.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR              = 
			"com.mivorio.dev381207.app648057.Podcast24292.PlaylistManager.broadcast.ERROR";

	/**
	 * 24 * 3600000 = 86,400,000 ms, which fits in int arithmetic; it is the default age limit when
	 * a LOAD intent has no max-age extra.
	 */
	private static final long   PLAYLIST_MAX_AGE_MILLISECS  = 24 * 3600000; // 24 hours

	public static final String EXTRA_FILENAME               = 
			"com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID          = 
			"com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID         = 
			"com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID   = 
	        "com.mivorio.dev381207.app648057.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID   = 
	        "com.mivorio.dev381207.app648057.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS       = 
			"com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING  = 
			"com.mivorio.dev381207.app648057.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID            = 
			"com.mivorio.dev381207.app648057.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS                 =
			"com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS";

	/**
	 * Matches the prefix of the action and broadcast strings only; the extra keys use a shorter
	 * prefix without the Podcast24292 segment.
	 */
	public static final String getPackagePrefix() { return "com.mivorio.dev381207.app648057.Podcast24292.PlaylistManager."; }

	public Podcast24292_PlaylistManager() {
		super("Podcast24292_PlaylistManager");
	}

	
	/**
	 * Compose an appropriate Intent to load a playlist into the current PlaylistManager instance.
	 * 
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24292_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// loadPlaylist checks age only when maxAgeMillis > 0, so passing 0 skips that check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // always load, irrespective of age of local copy

		return intent;
	}

	
	/**
	 * Return whether the playlist is currently being loaded or expanded.
	 * 
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Reads the persisted value rather than the instance field, so it works from other
		// components and returns the last stored status even when the service is not running.
		PlaylistStatus currentStatus = readStatus(context);

		return (currentStatus == PlaylistStatus.LOADING ||
				currentStatus == PlaylistStatus.EXPANDING);
	}

	
	/**
	 * Return whether the playlist is currently being saved or expanded.
	 * 
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);

		return (currentStatus == PlaylistStatus.SAVING ||
				currentStatus == PlaylistStatus.EXPANDING);
	}

	
	/**
	 * Return whether the playlist is currently being expanded.
	 * 
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	
	/**
	 * Return the most recently-loaded Playlist.
	 * 
	 */
	static Playlist getCurrentPlaylist() {
		// Null until a load or expand succeeds or setCurrentPlaylist is called.
		return currentPlaylist;
	}

	
	/**
	 * Set the current playlist.
	 * 
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast helper uses it; IntentService calls onHandleIntent
		// only after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// While SAVING, playlistLoader holds the loader doing the save, so it is left untouched
		// and the write can finish.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename     = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 hours when the extra is missing; createLoadIntent always passes
				// 0.
				final long   maxAge       = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);
				Playlist     playlist     = null;
							
				// A missing or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);

					// Cancellation is tested before the null result, so a cancelled load sends
					// BROADCAST_ERROR with CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || 
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
                        // Carries the status that loadPlaylist left behind, for example STALE or
                        // NOT_FOUND, so receivers can tell why nothing was loaded.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
					} else {
						if (playlist != null) {
	                        Intent loadedIntent = new Intent();
	                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The shared playlist is replaced only on success, while the status
	                        // stays FRESH as set in loadPlaylist.
	                        currentPlaylist = playlist;
	                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
	                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        broadcastManager.sendBroadcast(loadedIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a local copy of the static field so the rest of this branch works on one
				// playlist even if the field is reassigned meanwhile.
				Playlist srcPlaylist  = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (srcPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId           = srcPlaylist.id;
					final int    filesResId           = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int    titlesResId          = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int    descriptionsResId    = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int    trackTypesResId      = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String resultsFile          = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only when requested and the file name is not empty; a null
					// name still passes here, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding  = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && 
							!"".equals(resultsFile);
					
					// A cancel that arrived earlier stops the branch before any resources are
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);

					} else if (srcPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder takes the id and title, the other metadata is copied
							// below, and tracks come from four parallel resource arrays.
							playlistExpander = new Playlist.PlaylistBuilder(srcPlaylist.id, srcPlaylist.title);

							if (playlistExpander != null) {
								final String files           [] = res.getStringArray(filesResId         );
								final String titles          [] = res.getStringArray(titlesResId        );
								final String descriptions    [] = res.getStringArray(descriptionsResId  );
								final String playerTypes     [] = res.getStringArray(trackTypesResId    );

								playlistExpander.author    = srcPlaylist.author;
								playlistExpander.imageUrl  = srcPlaylist.imageUrl;
								playlistExpander.description  = srcPlaylist.description;
								playlistExpander.link         = srcPlaylist.link;
								expandedPlaylist           = playlistExpander.addTracks(
										files, titles, descriptions, playerTypes).build();
							}
						}
					}

					// A cancellation during addTracks or build is reported as CANCELLED_EXPANDING
					// even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// Receives the expanded playlist.
							AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Later SAVE requests now write the expanded playlist rather than
                                // the loaded one.
                                currentPlaylist = expandedPlaylist;
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
							}

							// If requested save the Playlist object to the local filesystem.
							if (saveAfterExpanding) {
								// The EXPANDED broadcast has already gone out; saving then moves
								// the status through SAVING to SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, resultsFile);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String filename  = intent.getStringExtra(EXTRA_FILENAME);
				// If no playlist has been loaded, savePlaylist receives null and reports
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing.
			}
		}
	}

	
	// Set the cancellation flag in the onStartCommand() method so that it is
	// honoured immediately, prior to any new Intent being processed.
	@Override
	 public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf ends the service, and onDestroy then cancels any loader or builder that is
			// still active.
			stopSelf();
		}

		 // The CANCEL intent is still queued through super, and onHandleIntent ignores it when it
		 // arrives.
		 return super.onStartCommand(intent, flags, startId);
	 }

	
    // Used by other classes.
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This preferences name and the "STATUS" key must match those in setStatus.
        SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev381207.app648057.Podcast24292.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            // setStatus stores status.name(), and valueOf maps that string back to the constant.
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

	/** Load a Playlist from a local file.
	 *
	 * @param filename, the file to load the playlist from
	 * @param maxAgeMillis, the maximum accepted age of the file, or 0 to accept any age
	 *
	 * @return the Playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is read before the load starts, so the age is measured against the
				// time of the request.
				final long  millisecsNow = System.currentTimeMillis();

				playlistLoader.load(this, filename);
				// On cancel or failure the status stays LOADING, as the caller set it.
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					playlist = null;
					return playlist;
				}

				if (maxAgeMillis > 0L) {
					long calculatedAgeMillisecs = millisecsNow - playlistLoader.timestamp;

					// A negative age, meaning a timestamp in the future, also counts as stale.
					// Example: with a limit of 86,400,000 and a file stamped 90,000,000 ms ago,
					// the age is over the limit, so the result is STALE.
					if (calculatedAgeMillisecs < 0L || calculatedAgeMillisecs > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
						return playlist;
					}
				}

				// If we get here, the local copy is recent enough.
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService is told about the playlist before onHandleIntent sends the LOADED
				// broadcast.
				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException one, because FileNotFoundException
				// is a subclass of it.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	
	/**
	 * Save a playlist to the local filesystem.
	 */
	private void savePlaylist(final Playlist playlist, String filename) {
		// A null playlist or a null or empty filename goes straight to the ERROR_SAVING path
		// below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Storing the saving loader in the field lets onStartCommand cancel it, while
			// onDestroy skips it during SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				// Returning here keeps a successful save from reaching the error reporting below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached after invalid arguments or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
	// Keep the status in memory and persist it so that other components can read it.
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError, often called right after, reads status.
		this.status = status;
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev381207.app648057.Podcast24292.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// value once setStatus returns.
				editor.commit();
			}
		}
	}

	
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a cancellation from a loading, expanding or saving
        // error.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
