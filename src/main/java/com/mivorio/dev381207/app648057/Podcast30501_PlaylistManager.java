/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by the intent's action string in onHandleIntent. Results go out as local
 * broadcasts, and each status change is kept in the status field and also written under "STATUS"
 * in a private SharedPreferences file, so the static helpers can read it without a service
 * instance. The static currentPlaylist links the steps: a successful LOAD sets it, EXPAND reads it
 * and replaces it with the expanded copy, and SAVE writes it out, so EXPAND and SAVE rely on an
 * earlier LOAD. A CANCEL intent is acted on at once in onStartCommand, which flags the service,
 * cancels the active loader or builder and stops the service.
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
 * An {@link IntentService} subclass for loading / expanding / saving Playlist objects in a background thread.
 */
public class Podcast30501_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives this service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;				// current Playlist (loaded or loaded/expanded)
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread; it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;						// set to true when a CANCEL request is received
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Mirrors the value last written to SharedPreferences by setStatus; sendError and the
	 * PLAYLIST_NOT_LOADED broadcast report this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy change its state from the main thread while
	 * the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;		// saved in case we need to cancel it
	private volatile Playlist.PlaylistBuilder builder;		// saved in case we need to cancel it
	
    public Podcast30501_PlaylistManager() {
        super("Podcast30501_PlaylistManager");
    }
    
    /**
     * Builds a LOAD intent for startService; a max age of 0 turns off the age check in
     * loadPlaylist, so a saved file is accepted however old it is.
     */
    static Intent load(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev381207.app648057.Podcast30501.PlaylistManager.action.LOAD", null, context, Podcast30501_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
    }
    
    /**
     * Returns the loaded playlist, or null when the file is stale, missing, unreadable, or the
     * loader ends cancelled or failed; in those last two cases the status stays LOADING. Example:
     * with maxAge 86400000 and a file saved 25 hours earlier, fileAge is 90000000, above maxAge,
     * so the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist loadedPlaylist = null;
    	this.loader = new Playlist.PlaylistLoader();
    	if (this.loader != null) {
	    	try {
	    		// Taken before loading, so time spent reading the file does not count toward its
	    		// age.
	    		long now = System.currentTimeMillis();
	    		this.loader.load(this, filename);
	    		// only do the following if we weren't cancelled
	    		if (!loader.isCancelled() && !loader.isFailed()) {
	    			long fileAge = now - this.loader.timestamp;
	    			// check file age vs. requested maxAge
	    			if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
	    				this.setStatus(PlaylistStatus.STALE);
	    				return null;
	    			}
	    			else {
	    				loadedPlaylist = this.loader.getPlaylist(this);
	    				this.setStatus(PlaylistStatus.FRESH);
	    				// AudioService is told here, before onHandleIntent stores the result in
	    				// currentPlaylist.
	    				AudioService.onPlaylistLoaded(loadedPlaylist);
	    				return loadedPlaylist;
	    			}
	    		}
	    	} catch (FileNotFoundException e) {
	    		// doesn't exist
	    		this.setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		this.setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
    	}
		return loadedPlaylist;
	}
	
    /**
     * Reads the shared status written by setStatus; valueOf throws IllegalArgumentException if the
     * stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cWrapper) {
    	PlaylistStatus tempStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cWrapper.getSharedPreferences("com.mivorio.dev381207.app648057.Podcast30501.PlaylistManager", Context.MODE_PRIVATE);	    	
		if (settings != null && settings.contains("STATUS")) {
	    	String statusStr = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
	    	tempStatus = PlaylistStatus.valueOf(statusStr);
		}
		return tempStatus;
    }

    /**
     * Matches the start of the action names, broadcast names and preferences file name used in
     * this class.
     */
    public static String getPrefix() {
		return "com.mivorio.dev381207.app648057.Podcast30501.PlaylistManager.";
    }
    
	/*
     * Sets currentPlaylist from the loaded playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * On success sets SAVED and broadcasts PLAYLIST_SAVED with the filename; a null playlist, a
     * null or empty filename, or an IOException instead sets ERROR_SAVING and sends the error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
    	
		if (playlist != null && filename != null && !"".equals(filename)) {
    		this.setStatus(PlaylistStatus.SAVING);
			// Replacing loader means a later CANCEL marks this save loader, while onDestroy leaves
			// it alone because the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
		    	try {
					this.loader.save(this, filename);
		    		this.setStatus(PlaylistStatus.SAVED);
					// Send broadcast with result
		    		Intent intent = new Intent();
		    		intent.setAction("com.mivorio.dev381207.app648057.Podcast30501.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    		intent.addCategory(Intent.CATEGORY_DEFAULT);
	    			intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", filename);
					this.localBroadcastManager.sendBroadcast(intent);		
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		else error = true;
		
		if (error) {
    		this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.sendError(filename, null);
		}
    }
    
    /**
     * commit writes synchronously on the calling thread, so a getStatus call made afterwards sees
     * the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	this.status = newStatus;
		SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev381207.app648057.Podcast30501.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
		    SharedPreferences.Editor editor = settings.edit();
		    if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
		    }
		}
	}

	/**
	 * The STATUS extra carries the status set just before the call, which is how receivers tell
	 * which step failed; callers therefore set the status first.
	 */
	private void sendError(String filename, String playlistId) {
		// Send broadcast with error
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev381207.app648057.Podcast30501.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Filename and playlist id are added only when known, so receivers must handle either
		// being absent.
		intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		localBroadcastManager.sendBroadcast(intent);		
	}

	static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper cWrapper) {
    	return getStatus(cWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cWrapper) {
    	PlaylistStatus ps = getStatus(cWrapper);
    	return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cWrapper) {
    	PlaylistStatus ps = getStatus(cWrapper);
    	return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
    }

    @Override
	public void onCreate() {
		super.onCreate();
		// Created here because onCreate runs before any intent reaches onHandleIntent, which sends
		// broadcasts through it.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
     * When this Service is destroyed (e.g. after stopSelf in onStartCommand):
     * cancel a pending/running loader (unless saving) and a pending/running expansion (if any)
     */
	@Override
	public void onDestroy() {

		// A save in progress is left running so the file is not cut off midway.
		if (status != PlaylistStatus.SAVING && this.loader != null) {
			if (this.loader.isPending() || this.loader.isRunning()) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.builder != null) {
			if (this.builder.isPending() || this.builder.isRunning()) {
				this.builder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev381207.app648057.Podcast30501.PlaylistManager.action.LOAD".equals(action)) {
        		this.setStatus(PlaylistStatus.LOADING);
        		String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME");
        		// Defaults to 24 hours in milliseconds when the extra is absent; intents made by
        		// load always carry 0 instead.
        		long maxAge = intent.getLongExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
        		if (filename == null || "".equals(filename)) {
	        		this.setStatus(PlaylistStatus.ERROR_LOADING);
        			sendError(filename, null);
			    	return;
        		}
        		else {
        			Playlist loadedPlaylist = this.loadPlaylist(filename, maxAge);
        	    	// Cancellation can come from the service flag, the loader or the builder; any
        	    	// one of them sends the request to the CANCELLED_LOADING branch.
        	    	if (!cancelled && 
        	    		(this.loader == null || !this.loader.isCancelled()) && 
        	    		(this.builder == null || !this.builder.isCancelled())) { // !CANCELLED
        	    		if (loadedPlaylist != null) {
    						if (loadedPlaylist != null) {
	        	    			// Send broadcast with result
	    		        		Intent intent2 = new Intent();
	    		        		intent2.setAction("com.mivorio.dev381207.app648057.Podcast30501.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    		        		intent2.addCategory(Intent.CATEGORY_DEFAULT);
	    	    				// currentPlaylist is replaced only on a successful, uncancelled
	    	    				// load.
	    	    				currentPlaylist = loadedPlaylist;
	    	        			intent2.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", filename);
	    	        			intent2.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
	    	    				this.localBroadcastManager.sendBroadcast(intent2);
    						}
	    					return; // SUCCESSFULLY LOADED
    					}
        	    		else {
        	    			// Send broadcast with "not loaded" status
        	        		Intent intent2 = new Intent();
        	        		intent2.setAction("com.mivorio.dev381207.app648057.Podcast30501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	        		intent2.addCategory(Intent.CATEGORY_DEFAULT);
        	        		// The status tells the receiver why nothing loaded: STALE, NOT_FOUND,
        	        		// ERROR_LOADING, or still LOADING when the loader failed without an
        	        		// exception.
        	        		intent2.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS", status.name());
        	    			intent2.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", filename);
        	    			this.localBroadcastManager.sendBroadcast(intent2);
        	    		}
        			}
        	    	else {
        	    		// No PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast is sent here, only
        	    		// the error broadcast with CANCELLED_LOADING.
        	    		this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.sendError(filename, null);
						// No playlist loaded, so no sense continuing...
        	    		return; // CANCELLED
        	    	}
        		}
            } 
            else if ("com.mivorio.dev381207.app648057.Podcast30501.PlaylistManager.action.EXPAND".equals(action)) {
        		this.setStatus(PlaylistStatus.EXPANDING);
            	// Expansion works on the playlist held from an earlier LOAD or setCurrentPlaylist;
            	// with none, the request ends in ERROR_EXPANDING with no filename or id.
            	Playlist loadedPlaylist = currentPlaylist;
            	if (loadedPlaylist != null) {
	            	String playlistId = loadedPlaylist.id;
					// Each id must name a string array resource, since the four are passed to
					// getStringArray below.
					int microlistNewResId = intent.getIntExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID", 0);
					int musicTitlesResId = intent.getIntExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID", 0);
					int musicDescriptionsResId = intent.getIntExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0); 
					String playlistFilename = intent.getStringExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving even when the flag is set.
					boolean saveAfterExpanding = !"".equals(playlistFilename) && 
							intent.getBooleanExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
			    	Playlist expandedPlaylist = null;
			        // expand loaded playlist with the new files/titles/descriptions/track types provided
			    	if (cancelled) {
			    		// Cancel expanding of this Playlist
			    		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.sendError(null, loadedPlaylist.id);
			    	}
			    	else if (loadedPlaylist != null) {
			    		Resources resources = this.getResources();
	    				if (resources != null) {
	    					// Expand here
	    		        	this.builder = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
				        	if (this.builder != null) {
		        				String[] microlist = resources.getStringArray(microlistNewResId);
		        				String[] musicTitles = resources.getStringArray(musicTitlesResId);
		        				String[] musicDescriptions = resources.getStringArray(musicDescriptionsResId);
		        				String[] trackTypes = resources.getStringArray(trackTypesResId);
		        				// Copy metadata from prior playlist
		        				this.builder.author = loadedPlaylist.author;
		        				this.builder.imageUrl = loadedPlaylist.imageUrl;
		        				this.builder.description = loadedPlaylist.description;
		        				this.builder.link = loadedPlaylist.link;
	    						// The four arrays are handed to addTracks together, so their
	    						// entries are meant to line up index by index.
	    						expandedPlaylist = this.builder.addTracks(microlist, musicTitles, musicDescriptions, trackTypes).build();
			    			}
	    				}
			    	}
			    	// Checked after build, so a CANCEL arriving during addTracks or build still
			    	// ends as CANCELLED_EXPANDING and the result is dropped.
			    	if (this.builder != null && this.builder.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.sendError(null, playlistId);
				    	return; // CANCELLED
			    	}
			    	else if (expandedPlaylist != null) {
			    		// Send broadcast with result
			    		this.setStatus(PlaylistStatus.EXPANDED);
		    			// Called before currentPlaylist is replaced, with the expanded playlist.
		    			AudioService.onPlaylistExpanded(expandedPlaylist);
			    		if (expandedPlaylist != null) {
			        		Intent intent2 = new Intent();
			        		intent2.setAction("com.mivorio.dev381207.app648057.Podcast30501.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			        		intent2.addCategory(Intent.CATEGORY_DEFAULT);
			        		// Replaced after the AudioService callback, so that callback still
			        		// sees the old currentPlaylist.
			        		currentPlaylist = expandedPlaylist;
			        		intent2.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
			    			this.localBroadcastManager.sendBroadcast(intent2);	
			    		}
			    		// Since we just expanded this playlist, save it for future use...
			    		if (saveAfterExpanding) {
			    			// Runs on the same worker thread, so the status moves from EXPANDED to
			    			// SAVING and then SAVED or ERROR_SAVING.
			    			this.savePlaylist(expandedPlaylist, playlistFilename);
			    		}
					}
			    	else {
			    		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		this.sendError(null, playlistId);
			    	}
            	}
            	else {
            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            		this.sendError(null, null);
            	}
			}
            else if ("com.mivorio.dev381207.app648057.Podcast30501.PlaylistManager.action.SAVE".equals(action)) {
        		// savePlaylist sets SAVING again only when its inputs are valid, so this line sets
        		// it first for every SAVE request.
        		this.setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME")); 
            }
            else if ("com.mivorio.dev381207.app648057.Podcast30501.PlaylistManager.action.CANCEL".equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }    
    }

	/*
     * If we receive a request to cancel, mark this Service as "cancelled" and stop any loader/builder...
     */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives, so CANCEL takes
		// effect while an earlier request is still inside onHandleIntent.
		if (intent != null && "com.mivorio.dev381207.app648057.Podcast30501.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.builder != null) {
				this.builder.cancel();
			}
			// The CANCEL intent is still passed to super below, so it is queued and later reaches
			// the empty CANCEL branch of onHandleIntent.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
