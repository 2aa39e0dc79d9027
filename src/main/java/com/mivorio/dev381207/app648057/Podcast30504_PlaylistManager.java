/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step writes a PlaylistStatus to
 * SharedPreferences, so the static helpers such as getStatus and isExpanding can check progress
 * from other components without binding to the service. The static lastPlaylist carries a playlist
 * from one request to the next, so EXPAND and SAVE only have something to work on after a
 * successful LOAD or a setLastPlaylist call. Cancellation is handled in onStartCommand on the main
 * thread, which sets volatile fields that the worker checks after each step.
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

/**
 * Loads, expands and saves a playlist.
 * An IntentService is used to perform the work off the main thread.
 */
public class Podcast30504_PlaylistManager extends IntentService
{
	private static final String PACKAGE_NAME = "com.mivorio.dev381207.app648057.Podcast30504";
	/**
	 * Ends with a dot. getStatus and setStatus name their SharedPreferences file after this prefix
	 * with that last dot removed, so both must keep deriving it the same way.
	 */
	private static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.";
	
	/**
	 * Built from the bare package name, unlike ACTION_PREFIX, so extra keys do not contain the
	 * Podcast30504 part.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev381207.app648057." + "PlaylistManager.extra.";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	/**
	 * Key under which setStatus stores the enum constant's name().
	 */
	private static final String STATUS_PREF = "STATUS";
	
	/**
	 * Available actions
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Available extras
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * A value of 0 or less means no age limit. If the extra is missing, LOAD uses a one-day limit.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * The EXPAND action reads these four resource ids with a default of 0 and passes them to
	 * Resources.getStringArray.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/**
	 * Available broadcasts
	 */
	private static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * The volatile fields are written on the worker thread and read or written from onStartCommand
	 * and onDestroy on the main thread. This loader is replaced for every load and every save, so
	 * it always refers to the most recent one.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * In-memory copy of the status. broadcastError and the PLAYLIST_NOT_LOADED broadcast read it,
	 * while other components read the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
	 * instance takes its cancelled path.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives service instances. Only a successful load, a successful expand or
	 * setLastPlaylist assigns it.
	 */
	private static Playlist lastPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	
    public Podcast30504_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Podcast30504_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
    	// While a save is in progress the loader is not cancelled, so the write is left to finish.
    	if (status != PlaylistStatus.SAVING && playlistStore != null)
    	{
    		if (playlistStore.isRunning() || playlistStore.isPending())
    		{
    			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
    	
    	// Only a builder that is running or pending gets cancel() called on it.
    	if (playlistExpander != null)
    	{
    		if (playlistExpander.isRunning() || playlistExpander.isPending())
    		{
    			playlistExpander.cancel();
    		}
    	}
    	
    	super.onDestroy();
    }
    
    /**
     * Create an Intent that loads a playlist in the background, with no
     * limit on the age of the playlist file.
     *
     * @param context The Context to load the playlist from
     * @param filename Name of the file relative to the app's base directory
     * to load the playlist from
     * @return The Intent to start this service with
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
    	// Explicit intent that targets this service. The max age of 0 makes loadPlaylist accept a
    	// file of any age.
    	return new Intent(ACTION_LOAD, null, context, Podcast30504_PlaylistManager.class)
    				.putExtra(EXTRA_FILENAME, filename)
    				.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	}
    
    /**
     * Load a playlist.
     *
     * @param context Name of the file relative to the app's base directory
     * to load the playlist from
     * @param maxAgeMillisecs If positive, the maximum number of milliseconds
     * since the last modification of the playlist file for loaded data to be
     * valid
     * @return The loaded Playlist, or null on error
     */
    private Playlist loadPlaylist(final String context, final long maxAgeMillisecs)
    {
    	// The context parameter is the filename passed on to load. The loader is stored in the
    	// field so that onStartCommand and onDestroy can cancel it during the load.
    	playlistStore = new Playlist.PlaylistLoader();
	    Playlist playlist = null;
	    
	    if (playlistStore != null)
	    {
	    	try
	    	{
	    		// The time is taken before loading, so the age is measured from the start of the
	    		// load. Example with the one-day limit of 86,400,000 ms: a file timestamp 2 hours
	    		// earlier gives an age of 7,200,000 and the playlist is accepted as FRESH. A
	    		// timestamp 25 hours earlier gives 90,000,000, so the status becomes STALE and
	    		// null is returned.
	    		final long loadTime = System.currentTimeMillis();
	    		
	    		playlistStore.load(this, context);
	    		
	    		// A cancelled load returns null and leaves the status unchanged; onHandleIntent
	    		// detects the cancellation itself through isCancelled.
	    		if (!playlistStore.isCancelled())
	    		{
	    			// A failed load also leaves the status at LOADING, as set by onHandleIntent.
	    			// PLAYLIST_NOT_LOADED then carries LOADING, and isLoadingOrExpanding stays
	    			// true until another action runs.
	    			if (playlistStore.isFailed())
	    			{
	    				// Nothing to load.
	    			}
	    			else
	    			{
		    			// Check how long ago the playlist was generated.
		    			final long ageOfFile = loadTime - playlistStore.timestamp;
		    			
		    			// If the playlist file was modified too long ago, ignore it.
		    			if (maxAgeMillisecs <= 0 || (ageOfFile >= 0 && ageOfFile <= maxAgeMillisecs))
		    			{
		    	    		playlist = playlistStore.getPlaylist(this);
		    	    		
				    		setStatus(PlaylistStatus.FRESH);
				    		
		    	    		// AudioService is notified before the caller sends its PLAYLIST_LOADED
		    	    		// broadcast.
		    	    		AudioService.onPlaylistLoaded(playlist);
		    			}
		    			else
		    			{
		    				setStatus(PlaylistStatus.STALE);
		    			}
	    			}
	    		}
	    	}
	    	catch (final FileNotFoundException fnfe)
	    	{
	    		// FileNotFoundException is a subclass of IOException, so it has to be caught first
	    		// to get its own NOT_FOUND status.
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	}
	    	catch (final IOException e)
	    	{
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
	    }
	    
	    return playlist;
    }
    
    /**
     * Reads the persisted status and returns UNKNOWN when none has been stored yet. A stored name
     * that matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper wrapper)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	final SharedPreferences prefs = wrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
    	
		if (prefs != null && prefs.contains(Podcast30504_PlaylistManager.STATUS_PREF))
		{
			status = PlaylistStatus.valueOf(prefs.getString(Podcast30504_PlaylistManager.STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
    }
    
    public static String getActionPrefix()
    {
    	return ACTION_PREFIX;
    }
    
	/**
	 * Lets a caller provide the playlist that a later EXPAND or SAVE works on, without going
	 * through LOAD.
	 */
	static void setLastPlaylist(final Playlist playlist)
	{
		lastPlaylist = playlist;
	}
    
    /**
     * Save a playlist to a file.
     *
     * @param playlist Playlist to save
     * @param filename Name of the file relative to the app's base directory
     * to save the playlist to
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
    	// A missing playlist, or a null or empty filename, is reported as ERROR_SAVING. The error
    	// broadcast leaves out the filename extra when the filename is null.
    	if (playlist == null || filename == null || "".equals(filename))
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    	else
    	{
	    	setStatus(PlaylistStatus.SAVING);
	    	// Wraps the playlist in a fresh loader. Storing it in the field lets a CANCEL reach
	    	// it, while onDestroy skips it because the status is SAVING.
	    	playlistStore = new Playlist.PlaylistLoader(playlist);
	    	
	    	if (playlistStore != null)
		    {
		    	try
		    	{
		    		playlistStore.save(this, filename);
		    		
		    		// SAVED is only set after save returns without throwing.
		    		setStatus(PlaylistStatus.SAVED);
		    		
		    		final Intent broadcast = new Intent();
		    		broadcast.setAction(PLAYLIST_SAVED);
		    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    		broadcast.putExtra(EXTRA_FILENAME, filename);
		    		
		    		broadcastManager.sendBroadcast(broadcast);
		    	}
		    	catch (final IOException e)
		    	{
					e.printStackTrace();
	    			setStatus(PlaylistStatus.ERROR_SAVING);
	    			
	    			broadcastError(filename, null);
				}
		    }
	    }
    }
    
    /**
     * These helpers report only the last status that was written. A status left at LOADING,
     * EXPANDING or SAVING stays that way until another action changes it.
     */
    static boolean isExpanding(final ContextWrapper wrapper)
    {
    	return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper wrapper)
    {
    	final PlaylistStatus status = getStatus(wrapper);
    	
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper wrapper)
    {
    	final PlaylistStatus status = getStatus(wrapper);
    	
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Update the status and store it in the preferences.
     * @param newStatus The new status
     */
    private void setStatus(final PlaylistStatus newStatus)
	{
    	// commit writes synchronously, so the new status is stored before any broadcast that
    	// follows it.
    	status = newStatus;
    	
    	final SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
    	
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(Podcast30504_PlaylistManager.STATUS_PREF, newStatus.name());
				
				editor.commit();
			}
		}
	}
    
    /**
     * The STATUS extra comes from the current status, so callers set the error status first. Null
     * filename or id arguments are left out of the intent.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
    	final Intent broadcast = new Intent();
		broadcast.setAction(ERROR_BROADCAST);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
    }
    
    static Playlist getLastPlaylist()
    {
    	return lastPlaylist;
    }
    
    @Override
    protected void onHandleIntent(final Intent intent)
    {
    	// IntentService hands intents to this method one at a time, in arrival order, on its
    	// worker thread. An EXPAND queued after a LOAD therefore sees the playlist that LOAD
    	// stored.
    	if (intent != null)
    	{
	    	final String action = intent.getAction();
	    	
	        if (ACTION_LOAD.equals(action))
	        {
	        	setStatus(PlaylistStatus.LOADING);
	        	
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// The default of 1000 * 60 * 60 * 24 = 86,400,000 ms only applies when the extra
	        	// is missing, because createLoadIntent always passes 0.
	        	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
	        	
	        	if (filename != null && !"".equals(filename))
	        	{
	        		final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	        		
	        		// Cancellation is detected through the flag or through either worker. The
	        		// expander checked here may be left over from an earlier EXPAND.
	        		if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
	        		{
				        setStatus(PlaylistStatus.CANCELLED_LOADING);
				        broadcastError(filename, null);
	        		}
	        		else if (playlist != null)
	        		{
			        	if (playlist != null)
			        	{
				    		final Intent broadcast = new Intent();
				    		broadcast.setAction(PLAYLIST_LOADED);
				    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    		
				    		// Stored before the broadcast goes out, so receivers that call
				    		// getLastPlaylist get this playlist.
				    		lastPlaylist = playlist;
				    		
				    		broadcast.putExtra(EXTRA_FILENAME, filename);
				    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    		
				    		broadcastManager.sendBroadcast(broadcast);
			        	}
	        		}
			        else
			        {
				        final Intent broadcast = new Intent();
				        broadcast.setAction(PLAYLIST_NOT_LOADED);
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        // At this point the status is STALE, NOT_FOUND, ERROR_LOADING, or still
				        // LOADING after a failed load.
				        broadcast.putExtra(EXTRA_STATUS, status.name());
				        broadcast.putExtra(EXTRA_FILENAME, filename);
				        broadcastManager.sendBroadcast(broadcast);
			        }
	        	}
	        	else
	        	{
	        		// Reached when the filename extra is missing or empty.
	        		setStatus(PlaylistStatus.ERROR_LOADING);
			        broadcastError(filename, null);
	        	}
	        }
	        else if (ACTION_EXPAND.equals(action))
	        {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	
	        	// With no stored playlist, the request fails as ERROR_EXPANDING and the broadcast
	        	// carries no filename or id.
	        	final Playlist playlist = lastPlaylist;
	        	
	        	if (playlist != null)
	        	{
		        	final String playlistId = playlist.id;
		        	
					// All four ids are needed: getStringArray throws Resources.NotFoundException
					// for an id that does not exist, such as the default 0, and nothing here
					// catches it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test because "".equals(null) is false.
					// With the flag set, savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					
		    		if (cancelled)
		    		{
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlist.id);
		    		}
		    		else if (playlist != null)
		    		{
		    			final Resources res = getResources();
		    			
		    			if (res != null)
		    			{
		    	    		// The new builder keeps the loaded playlist's id and title. It is
		    	    		// stored in the field so that CANCEL and onDestroy can stop it.
		    	    		playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
		    	    		
				    		if (playlistExpander != null)
				    		{
					    		final String[] filesArray = res.getStringArray(filesResId);
					    		final String[] titlesArray = res.getStringArray(titlesResId);
					    		final String[] descriptionsArray = res.getStringArray(descriptionsResId);
					    		final String[] trackTypesArray = res.getStringArray(trackTypesResId);
					    		
					    		final Playlist.PlaylistBuilder expander = playlistExpander;
					    		// The expanded playlist inherits the channel author, image,
					    		// description and link from the loaded one.
					    		expander.author = playlist.author;
					    		expander.imageUrl = playlist.imageUrl;
					    		expander.description = playlist.description;
					    		expander.link = playlist.link;
					    		
					    		// The files, titles, descriptions and track types are passed to
					    		// addTracks as four separate arrays.
					    		expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
				    		}
		    			}
		    		}
		    		
		    		// The builder is checked for cancellation even after build returns, and a
		    		// cancellation outranks a finished result.
		    		if (playlistExpander != null && playlistExpander.isCancelled())
		    		{
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistId);
		    		}
		    		else if (expandedPlaylist != null)
		    		{
		    			setStatus(PlaylistStatus.EXPANDED);
		    			
		    			AudioService.onPlaylistExpanded(expandedPlaylist);
		    		
				    	if (expandedPlaylist != null)
				    	{
				    		final Intent broadcast = new Intent();
				    		broadcast.setAction(PLAYLIST_EXPANDED);
				    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    		
				    		// Replacing the stored playlist makes a later SAVE write the expanded
				    		// version instead of the loaded one.
				    		Podcast30504_PlaylistManager.lastPlaylist = expandedPlaylist;
				    		
				    		broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				    		
				    		broadcastManager.sendBroadcast(broadcast);
				    	}
				    	
				    	// The save runs on the same worker thread after the expand broadcast, so
				    	// the status moves from EXPANDED to SAVING and then to SAVED or
				    	// ERROR_SAVING.
				    	if (saveAfterExpanding)
				    	{
				    		savePlaylist(expandedPlaylist, saveFilename);
				    	}
		    		}
		    		else
		    		{
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			broadcastError(null, playlistId);
		    		}
	        	}
	        	else
	        	{
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	}
	        }
	        else if (ACTION_SAVE.equals(action))
	        {
	        	// Saves whatever lastPlaylist currently holds, which is null if nothing has been
	        	// loaded, expanded or set.
	        	setStatus(PlaylistStatus.SAVING);
	        	
	        	final Playlist playlist = lastPlaylist;
	        	
		        final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				
	        	savePlaylist(playlist, saveFilename);
	        }
	        else if (ACTION_CANCEL.equals(action))
	        {
	        	// Handled in onStartCommand().
	        }
    	}
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while
     * onHandleIntent is still busy with earlier work. The CANCEL intent itself is still queued by
     * super and reaches the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
    	if (intent != null)
    	{
	    	final String action = intent.getAction();
	    	
	        if (ACTION_CANCEL.equals(action))
	        {
	        	cancelled = true;
	        	
	        	if (playlistStore != null)
	        	{
	        		playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	
	        	if (playlistExpander != null)
	        	{
	        		playlistExpander.cancel();
	        	}
	            
	            // stopSelf then destroys the service, which runs the cleanup in onDestroy.
	            stopSelf();
	        }
    	}
        
    	return super.onStartCommand(intent, flags, startId);
    }
}
