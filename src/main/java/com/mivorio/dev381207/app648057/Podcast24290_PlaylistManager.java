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

/**
 * Loads, expands and saves one playlist per queued intent on the IntentService worker thread, one
 * at a time. The status is also committed to shared preferences so other components can read it
 * through the static helpers, and it is kept after the process ends.
 */
public class Podcast24290_PlaylistManager extends IntentService {

	/** key for category of all actions */
	private static final String BASE_ACTION_KEY = "com.mivorio.dev381207.app648057.Podcast24290.PlaylistManager";

	/** base key for all extras */
	private static final String BASE_EXTRA_KEY = "com.mivorio.dev381207.app648057.PlaylistManager";

	/** key for action of loading the playlist */
	private static final String LOAD_ACTION_KEY = BASE_ACTION_KEY + ".action.LOAD";

	/** key for action of expanding the playlist */
	private static final String EXPAND_ACTION_KEY = BASE_ACTION_KEY + ".action.EXPAND";

	/** key for action of saving the playlist */
	private static final String SAVE_ACTION_KEY = BASE_ACTION_KEY + ".action.SAVE";

	/** key for action of cancelling a load or expand operation */
	private static final String CANCEL_ACTION_KEY = BASE_ACTION_KEY + ".action.CANCEL";

	/** key for extra information describing the name of a file */
	private static final String FILENAME_EXTRA_KEY = BASE_EXTRA_KEY + ".extra.FILENAME";

	/** key for extra information describing the maximum age (in milliseconds) of the playlist file */
	private static final String FILENAME_MAX_AGE_MSECS_EXTRA_KEY = BASE_EXTRA_KEY + ".extra.MAX_AGE_MILLISECS";

	/** key for extra information describing id of the playlist */
	private static final String PLAYLIST_ID_EXTRA_KEY = BASE_EXTRA_KEY + ".extra.PLAYLIST_ID";

	/** key for extra information describing status of playlist loading or expansion */
	private static final String STATUS_EXTRA_KEY = BASE_EXTRA_KEY + ".extra.STATUS";

	/** key used to save the playlist status across components and app sessions */
	private static final String STATUS_KEY = "STATUS";

	/** key for extra information describing track titles array */
	private static final String TITLES_RES_EXTRA_KEY = BASE_EXTRA_KEY + ".extra.TITLES_RES_ID";

	/** key for extra information describing track descriptions array */
	private static final String DESCRIPTIONS_RES_EXTRA_KEY = BASE_EXTRA_KEY + ".extra.DESCRIPTIONS_RES_ID";

	/** key for extra information describing track filenames array */
	private static final String FILES_RES_EXTRA_KEY = BASE_EXTRA_KEY + ".extra.FILES_RES_ID";

	/** key for extra information describing track types array */
	private static final String TRACK_TYPES_RES_EXTRA_KEY = BASE_EXTRA_KEY + ".extra.TRACK_TYPES_RES_ID";

	/** key for extra information describing whether to save playlist after expanding it */
	private static final String SAVE_PLAYLIST_AFTER_EXPAND_EXTRA_KEY = BASE_EXTRA_KEY + ".extra.SAVE_AFTER_EXPANDING";

	/** base key for all broadcasts */
	private static final String BASE_BROADCAST_KEY = "com.mivorio.dev381207.app648057.Podcast24290.PlaylistManager.broadcast";

	/** key for broadcast of successful loading of a playlist */
	private static final String PLAYLIST_LOADED_BROADCAST_KEY = BASE_BROADCAST_KEY + ".PLAYLIST_LOADED";

	/** key for broadcast of failed loading of a playlist */
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_KEY = BASE_BROADCAST_KEY + ".PLAYLIST_NOT_LOADED";

	/** key for broadcast of successful expansion of a playlist */
	private static final String PLAYLIST_EXPANDED_BROADCAST_KEY = BASE_BROADCAST_KEY + ".PLAYLIST_EXPANDED";

	/** key for broadcast of successful saving of a playlist */
	private static final String PLAYLIST_SAVED_BROADCAST_KEY = BASE_BROADCAST_KEY + ".PLAYLIST_SAVED";

	/** key for broadcast of error loading or expanding a playlist */
	private static final String ERROR_BROADCAST_KEY = BASE_BROADCAST_KEY + ".ERROR";

	/** the status of loading, expanding or saving the playlist */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** the current playlist being handled */
	private static Playlist sharedPlaylist;

	/** used to load the playlist */
	private volatile Playlist.PlaylistLoader loader;

	/** used to expand the playlist */
	private volatile Playlist.PlaylistBuilder expander;

	/** used to hold {@link LocalBroadcastManager} */
	private LocalBroadcastManager broadcastManager;

	/** is the playlist manager being cancelled? */
	private volatile boolean cancelled;

	/**
	 * Creates an instance of this class.
	 */
	public Podcast24290_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Podcast24290_PlaylistManager");
	}

	/**
	 * Builds the intent used to start loading the playlist.
	 * @param context the context used to launch the intent.
	 * @param filename the playlist filename.
	 * @return the built {@link Intent}.
	 */
	static Intent buildLoadIntent(final Context context, final String filename) {
		// Explicit intent, so it is always delivered to this service with the LOAD action.
		final Intent intent = new Intent(LOAD_ACTION_KEY, null, context, Podcast24290_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA_KEY, filename);
		// a maximum age of 0 accepts the playlist whatever its age
		intent.putExtra(FILENAME_MAX_AGE_MSECS_EXTRA_KEY, 0L);
		return intent;
	}

	/**
	 * Loads the playlist in this activity.
	 * @param filename the filename containing the playlist.
	 * @param fileMaxAgeMsecs the maximum age in milliseconds of the playlist file (if older, playlist will not be loaded).
	 * @return the playlist if it was loaded, or <code>null</code> otherwise.
	 */
	private Playlist loadPlaylist(final String filename, final long fileMaxAgeMsecs) {
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {

			try {
				// Taken before the load, so time spent reading the file is not added to its age.
				final long nowMsecs = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.isCancelled() || this.loader.isFailed()) {
					// the load operation did not go through - no point doing anything
				} else {
					// A timestamp later than now gives a negative age, which is rejected unless
					// the maximum age is zero or less.
					final long fileAgeMsecs = nowMsecs - this.loader.timestamp;
					// For example, with a limit of 86,400,000 ms (24 h) and a file written 2 h
					// earlier, the age is 7,200,000 ms and the playlist is accepted. At 25 h it is
					// marked STALE and null is returned.
					if ((fileMaxAgeMsecs <= 0L) || ((fileAgeMsecs >= 0L) && (fileAgeMsecs <= fileMaxAgeMsecs))) {
						// playlist is still "fresh" or it should be accepted even if old
						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent sets
						// sharedPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// playlist is too old to accept as is
						this.setStatus(PlaylistStatus.STALE);
					}
				}

			} catch (final FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// before the IOException one.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Provides the current status of the playlist loading or expansion process.
	 * @param contextWrapper the {@link ContextWrapper} to permit retrieving preferences
	 * @return the current status of the playlist loading or expansion process, or
	 * {@link PlaylistStatus#UNKNOWN} if no preferences could be retrieved, or it is unknown.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		// default to return value if status can't be found
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Must use the same preferences name and mode as setStatus, or the written status is never
		// seen here.
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(BASE_ACTION_KEY, Context.MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains(STATUS_KEY))) {
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant, for example after a constant is renamed.
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return status;

	}

	/**
	 * Gets the base category for loading and expansion actions
	 * @return the base category
	 */
	public static String getActionPrefix() {
		// The trailing dot matches the ".action.*" suffixes of every action key.
		return BASE_ACTION_KEY + ".";
	}

	/**
	 * Sets the in-memory playlist
	 * @param thePlaylist the in-memory playlist
	 */
	static void setSharedPlaylist(final Playlist thePlaylist) {
		// Static, so the playlist outlives the service instance, which is destroyed once its queue
		// is empty.
		sharedPlaylist = thePlaylist;
	}

	/**
	 * Saves the playlist to the device.
	 * @param playlistToSave the playlist to save.
	 * @param saveToFilename the name of the file to save the playlist to.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String saveToFilename) {

		// A null or empty filename, or no playlist, writes nothing. The status is set before
		// broadcasting so the error broadcast carries ERROR_SAVING.
		if ((playlistToSave == null) || (saveToFilename == null) || "".equals(saveToFilename) ) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(saveToFilename, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces any earlier loader. onDestroy leaves the loader alone while the status is
			// SAVING.
			this.loader = new Playlist.PlaylistLoader(playlistToSave);
			if (this.loader != null) {
				try {
					this.loader.save(this, saveToFilename );
					this.setStatus(PlaylistStatus.SAVED);

					final Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED_BROADCAST_KEY);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(FILENAME_EXTRA_KEY, saveToFilename);
					// Sent only when save returned without throwing.
					this.broadcastManager.sendBroadcast(intent);

				} catch (final IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(saveToFilename, null);
				}
			}
		}
	}

	/**
	 * Sets the status of the playlist.
	 * @param newStatus the new status of the playlist.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// The in-memory copy is what broadcastError and onDestroy read.
		this.status = newStatus;
		final SharedPreferences preferences = getSharedPreferences(BASE_ACTION_KEY, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, newStatus.name() );
				// commit writes synchronously, so getStatus in another component sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts error message.
	 * @param saveToFileName the name of the file to which we were trying to save the playlist
	 * @param playlistId the ID of the playlist
	 */
	private void broadcastError(final String saveToFileName, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST_KEY);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status first, so receivers can tell which step failed.
		intent.putExtra(STATUS_EXTRA_KEY, this.status.name());
		if (saveToFileName != null) {
			intent.putExtra(FILENAME_EXTRA_KEY, saveToFileName);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA_KEY, playlistId);
		}
		// Local broadcasts reach only receivers inside this app's process.
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Gets the in-memory playlist
	 * @return the in-memory playlist
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Checks if the playlist manager is expanding a playlist at the time of invocation of this item.
	 * @param contextWrapper the {@link ContextWrapper} to permit retrieving preferences
	 * @return whether the playlist manager is expanding.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		// Reads the last committed status. If the process died mid-operation, this can still
		// report EXPANDING.
		return (getStatus( contextWrapper ) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if the playlist manager is loading or expanding a playlist at the time of invocation of this item.
	 * @param contextWrapper the {@link ContextWrapper} to permit retrieving preferences
	 * @return whether the playlist manager is loading or expanding.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus( contextWrapper );
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if the playlist manager is saving or expanding a playlist at the time of invocation of this item.
	 * @param contextWrapper the {@link ContextWrapper} to permit retrieving preferences
	 * @return whether the playlist manager is saving or expanding.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus( contextWrapper );
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast in this class depends on it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While saving, the loader is not cancelled so a save in progress can finish. The expander is
	 * cancelled in any status.
	 */
	@Override public void onDestroy() {
		// service is being destroyed, so cancel loader and expander if still around
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isPending() || this.loader.isRunning()) {
					// Cancellation is done by setting the state directly.
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if ((this.expander.isPending() || this.expander.isRunning())) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION_KEY.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA_KEY);
				// The 24 h default (86,400,000 ms) applies only when the extra is absent.
				// buildLoadIntent always sends 0, which means no age limit.
				final long fileMaxAgeMsecs = intent.getLongExtra(FILENAME_MAX_AGE_MSECS_EXTRA_KEY, 24L * 60L * 60L * 1000L);

				if ((filename == null) || "".equals(filename)) {
					// there is no filename so there is no point doing anything
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					final Playlist playlist = this.loadPlaylist(filename, fileMaxAgeMsecs);
					// The expander field persists across intents on the same instance, so a
					// cancelled earlier expansion also reports this load as cancelled.
					if (this.cancelled || (((this.loader != null) && this.loader.isCancelled()))
							|| ((this.expander != null) && (this.expander.isCancelled()))) {
						// loading operation was cancelled
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else {
						// only try to broadcast completion if we retrieved a valid playlist and are not being cancelled
						if (playlist != null) {
							// broadcast playlist loaded
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_KEY);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting, so receivers calling getSharedPlaylist get
							// the new playlist.
							sharedPlaylist = playlist;
							broadcastIntent.putExtra(FILENAME_EXTRA_KEY, filename);
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA_KEY, playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							// playlist was not loaded
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_KEY);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status may be STALE, NOT_FOUND or ERROR_LOADING. It stays
							// LOADING when the loader failed without throwing.
							broadcastIntent.putExtra(STATUS_EXTRA_KEY, this.status.name());
							broadcastIntent.putExtra(FILENAME_EXTRA_KEY, filename);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (EXPAND_ACTION_KEY.equals(action)) {
				// expanding the playlist

				this.setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, used for the rest of this intent.
				final Playlist basePlaylist = sharedPlaylist;
				String playlistId = null;

				if (basePlaylist == null) {
					// there is no playlist to expand
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				} else {
					playlistId = basePlaylist.id;
					// An absent extra yields 0, and getStringArray throws
					// Resources.NotFoundException for an id that names no array. Callers must send
					// all four ids.
					final int fileResId = intent.getIntExtra(FILES_RES_EXTRA_KEY, 0);
					final int titleResId = intent.getIntExtra(TITLES_RES_EXTRA_KEY, 0);
					final int descriptionResId = intent.getIntExtra(DESCRIPTIONS_RES_EXTRA_KEY, 0);
					final int trackTypeResId = intent.getIntExtra(TRACK_TYPES_RES_EXTRA_KEY, 0);
					final String toFilename = intent.getStringExtra(FILENAME_EXTRA_KEY);
					// A null filename passes this test; the save is then attempted and reported as
					// ERROR_SAVING.
					final boolean savePlaylistAfterExpanding =
						(!"".equals(toFilename)) &&
						(intent.getBooleanExtra(SAVE_PLAYLIST_AFTER_EXPAND_EXTRA_KEY, false));
					Playlist playlist = null;

					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, basePlaylist.id);
					} else if (basePlaylist != null) {
						playlist = this.expand(basePlaylist, fileResId, titleResId,  descriptionResId, trackTypeResId);
					}

					if ((this.expander != null) && this.expander.isCancelled()) {
						// expansion was cancelled
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (playlist == null) {
						// unable to expand the playlist
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					} else {
						// only try to broadcast completion if we retrieved a valid playlist and are not being cancelled
						this.setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							// broadcast playlist expanded
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_KEY);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, so receivers read the expanded
							// playlist.
							sharedPlaylist = playlist;
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA_KEY, playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						// if the playlist should be saved, try to do it
						if (savePlaylistAfterExpanding) {
							this.savePlaylist(playlist, toFilename);
						}

					}
				}
			} else if (SAVE_ACTION_KEY.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. If none is set, this ends in ERROR_SAVING
				// and an error broadcast.
				this.savePlaylist(sharedPlaylist, intent.getStringExtra(FILENAME_EXTRA_KEY));
			} else if (CANCEL_ACTION_KEY.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int theFlags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as soon as the intent arrives, while the
			// worker may still be busy with an earlier intent. That is why cancellation happens
			// here rather than in onHandleIntent.
			if (CANCEL_ACTION_KEY.equals(action)) {
				// the manager should cancel any ongoing operation and stop
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stopping the service also runs onDestroy, which cancels the loader and expander
				// again.
				this.stopSelf();
			}
		}
		// The cancel intent is still queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, theFlags, startId);
	}

	/**
	 * Expands a playlist.
	 * @param basePlaylist the base playlist to expand.
	 * @param fileResId the identifier of the resource array containing the filenames.
	 * @param titleResId the identifier of the resource array containing the titles.
	 * @param descriptionResId the identifier of the resource array containing the descriptions.
	 * @param fileTypeResId the identifier of the resource array containing the track types.
	 * @return the expanded playlist, or <code>null</code> if it could not be expanded.
	 */
	private Playlist expand(
		final Playlist basePlaylist,
		final int fileResId,
		final int titleResId,
		final int descriptionResId,
		final int fileTypeResId) {
		Playlist playlist = null;
		final Resources resources = getResources();
		if (resources != null) {
			// read the file, title, description and file type resources
			this.expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
			if (this.expander != null) {
				final String [] trackFileNames = resources.getStringArray(fileResId);
				final String [] trackTitles = resources.getStringArray(titleResId);
				final String [] trackDescriptions = resources.getStringArray(descriptionResId);
				final String [] trackTypes = resources.getStringArray(fileTypeResId);

				// The expanded playlist takes its metadata from the base playlist.
				this.expander.author = basePlaylist.author;
				this.expander.imageUrl = basePlaylist.imageUrl;
				this.expander.description = basePlaylist.description;
				this.expander.link = basePlaylist.link;

				playlist = this.expander.addTracks(trackFileNames, trackTitles, trackDescriptions, trackTypes).build();
			}
		}
		return playlist;
	}
}
