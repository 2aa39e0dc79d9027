/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one request at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. LOAD reads a file through Playlist.PlaylistLoader and checks its age; EXPAND rebuilds
 * the current playlist from four string-array resources through Playlist.PlaylistBuilder and may
 * then save it; SAVE writes the current playlist to a file. The current playlist lives in a static
 * field shared by every instance, and each phase is stored both in a field and in a private
 * SharedPreferences file, which the static status queries read. CANCEL is caught in
 * onStartCommand, which sets flags that the worker checks after each step.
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

public class Podcast24289_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives a single service instance. It is set only after a successful load or
	 * expand, and EXPAND and SAVE read it; it is null until the first success.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by loading and saving, so it holds whichever of the two ran last. It is volatile so
	 * that onStartCommand can mark it cancelled while the worker is using it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only onStartCommand sets this, and nothing clears it. Any later LOAD or EXPAND handled by
	 * the same instance is therefore reported as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so the file is used whatever its
	 * timestamp. When the extra is absent entirely, onHandleIntent applies a one-day limit
	 * instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Podcast24289_PlaylistManager.ACTION_LOAD, null, context, Podcast24289_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, setting STALE, NOT_FOUND or
	 * ERROR_LOADING. If the loader ends cancelled or failed, it also returns null but leaves the
	 * status at LOADING. Example: with a max age of 86,400,000 and a file timestamp three hours
	 * before the load started, fileAge is 10,800,000 and the file is used.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		playlistLoader = new Playlist.PlaylistLoader();

		Playlist loadedPlaylist = null;

		if (playlistLoader != null)
		{
			try
			{
				// Keep a note of the time before starting to load the playlist.
				long fileCreationTime = System.currentTimeMillis();

				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					// The age is measured from the moment before loading began, not from when
					// loading finished.
					long fileAge = fileCreationTime - playlistLoader.timestamp;
					// && binds tighter than ||, so a non-positive max age accepts any file.
					// Otherwise the age must lie in 0..max, which means a timestamp in the future
					// gives a negative age and is treated as stale.
					boolean useFile = maxAgeMilliSecs <= 0 || fileAge >= 0 && fileAge <= maxAgeMilliSecs;

					// If the file isn't to be used because it is too old, return now.
					if (!useFile)
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					loadedPlaylist = playlistLoader.getPlaylist(this);

					setStatus(PlaylistStatus.FRESH);
					
					// Pass the playlist to AudioService.
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
			}
			catch (final FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * Reads the persisted status, so any component with a context can query it without talking to
	 * the service. Returns UNKNOWN if nothing was ever stored. The stored value always comes from
	 * setStatus via name(), so valueOf gets a valid constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev381207.app648057.Podcast24289.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public Podcast24289_PlaylistManager()
	{
		super("Podcast24289_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here so it exists before onHandleIntent, savePlaylist or broadcastError send
		// anything.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	static final String KEY_STATUS = "STATUS";

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static final String ACTION_LOAD = "com.mivorio.dev381207.app648057.Podcast24289.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev381207.app648057.Podcast24289.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev381207.app648057.Podcast24289.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev381207.app648057.Podcast24289.PlaylistManager.action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev381207.app648057.Podcast24289.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev381207.app648057.Podcast24289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev381207.app648057.Podcast24289.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev381207.app648057.Podcast24289.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev381207.app648057.Podcast24289.PlaylistManager.broadcast.ERROR";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev381207.app648057.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS";

	/**
	 * The common prefix of the ACTION_ and BROADCAST_ constants; the EXTRA_ keys use a different
	 * prefix without Podcast24289.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev381207.app648057.Podcast24289.PlaylistManager.";
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading and, below, as saving, because an expansion can end in a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Every failure path ends in ERROR_SAVING plus BROADCAST_ERROR with the filename: a null
	 * playlist, a null or empty filename, or an IOException. Success sends PLAYLIST_SAVED instead.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		boolean playlistSaved = false;

		if (playlistToSave != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Save the playlist to the specified file.
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					playlistSaved = true;

					// After saving the playlist, broadcast an intent to indicate it has been saved.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				catch (final IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}

		if (!playlistSaved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so getStatus in another component already sees the new value
	 * when the following broadcast arrives.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev381207.app648057.Podcast24289.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status field, so each caller sets the status first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the default is 1000*60*60*24 = 86,400,000 ms, one day.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Load the playlist with a maximum age. If the playlist is older than that it is
				// reported as not loaded.
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

				// If the load was cancelled, report it as an error.
				if (!cancelled
					&&
					(playlistLoader == null || !playlistLoader.isCancelled())
					&&
					(playlistExpander == null || !playlistExpander.isCancelled()))
				{
					if (loadedPlaylist != null)
					{
						if (loadedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This and the expand branch are the only places the shared current
							// playlist changes.
							setCurrentPlaylist(loadedPlaylist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// EXTRA_STATUS here is what loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING if the loader itself failed.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// Cancellation wins even over a load that succeeded: the playlist is not made
					// current and an error is broadcast instead.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlistToExpand = getCurrentPlaylist();

				if (playlistToExpand != null)
				{
					String playlistId = playlistToExpand.id;

					// These ids default to 0, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist; nothing here
					// catches it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only the empty string is ruled out. A null filename with the flag set still
					// reaches savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Resources resources;

					Playlist expandedPlaylist = null;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
					else if (playlistToExpand != null && (resources = getResources()) != null)
					{
						// The new playlist keeps the id and title of the current one and copies
						// its author, image, description and link. addTracks then fills it from
						// four parallel arrays.
						playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
						if (playlistExpander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							playlistExpander.author = playlistToExpand.author;
							playlistExpander.imageUrl = playlistToExpand.imageUrl;
							playlistExpander.description = playlistToExpand.description;
							playlistExpander.link = playlistToExpand.link;
							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}

					// Catches a cancel sent through onStartCommand while the tracks were being
					// built.
					if (playlistExpander == null || !playlistExpander.isCancelled())
					{
						if (expandedPlaylist != null)
						{
							// After expanding the playlist, broadcast an intent to indicate it has been expanded.
							setStatus(PlaylistStatus.EXPANDED);
							
							// Give the playlist to AudioService.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							if (expandedPlaylist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(expandedPlaylist);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
	
							// If the playlist is to be saved after expanding, do it now.
							if (saveAfterExpand)
							{
								// Runs after the EXPANDED broadcast, so the status moves on to
								// SAVING and then to SAVED or ERROR_SAVING.
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistToExpand.id);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// Without a current playlist there is nothing to expand, so the error carries
					// no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Marked here so that even an invalid request shows SAVING before savePlaylist
				// moves it to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = getCurrentPlaylist();

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);

			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * This runs on the main thread while onHandleIntent may be busy on the worker, so a cancel
	 * takes effect at once rather than waiting in the queue. The intent still reaches super and is
	 * queued, but onHandleIntent ignores CANCEL.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				// If we are loading, cancel it now.
				if (playlistLoader != null)
				{
					// The loader is stopped by assigning its state directly, whereas the builder
					// has its own cancel method.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				// If we are expanding, cancel it now.
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// If we're loading, cancel it now.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// If we're expanding, cancel it now.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}
}
