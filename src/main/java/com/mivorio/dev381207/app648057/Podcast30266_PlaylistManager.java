/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so other components can poll progress through the
 * static status helpers. The last loaded or expanded playlist sits in a static field shared across
 * the process. Expanding starts from that playlist, so a load or setCurrentPlaylist must come
 * first, and an expand can chain into a save. Cancel requests are caught in onStartCommand on the
 * main thread, which flags the running loader or builder and stops the service.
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

public class Podcast30266_PlaylistManager extends IntentService {
	/**
	 * The status lives in its own preferences file so the static helpers can read it without a
	 * running service instance.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev381207.app648057.Podcast30266.PlaylistManager";
	
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Shared by the request actions and the outcome broadcasts; getActionPrefix exposes it so
	 * receivers can match every broadcast this service sends.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev381207.app648057.Podcast30266.PlaylistManager.";

	// Extras use a shorter prefix than the actions and broadcasts
	private static final String EXTRA_PREFIX = "com.mivorio.dev381207.app648057.PlaylistManager.";

	/**
	 * ACTION_CANCEL takes effect in onStartCommand; the other three are handled in onHandleIntent.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Outcome broadcasts go through LocalBroadcastManager, so only receivers in this process see
	 * them, and each carries CATEGORY_DEFAULT.
	 */
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Returns UNKNOWN when no status was ever stored; otherwise the stored name is turned back
	 * into its enum constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
	    	ps = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
	    }
		return ps;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return PlaylistStatus.EXPANDING == getStatus(contextWrapper);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}

	/**
	 * Process-wide; set after a successful load or expand and read by ACTION_SAVE and
	 * ACTION_EXPAND.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the stored status; broadcastError puts this value in its intent, so setStatus must
     * run before each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set on the main thread and read on the worker thread, hence volatile; nothing clears it, so
	 * it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Creates an intent that makes this service load a playlist, with no limit on its age.
	 *
	 * @see IntentService
	 */
    static Intent createLoadIntent(Context context, String playlistFilename) {
    	// Passing 0 disables the age check in loadPlaylist; an intent without this extra is held
    	// to one day instead.
    	Intent intent = new Intent(ACTION_LOAD, null, context, Podcast30266_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Podcast30266_PlaylistManager() {
        super("Podcast30266_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// Skipped while SAVING because savePlaylist reuses the loader field for the saver, so a
    	// save in progress is not flagged as cancelled.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
   	    }
   	    if (expander != null && (expander.isRunning() || expander.isPending())) {
   	    	expander.cancel();
   	    }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, used only when the extra is
            	// absent.
            	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
   	            if (filename != null && !"".equals(filename)) {
   	            	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	            	// Cancellation is checked first so a cancelled load reports CANCELLED_LOADING
	            	// even if a playlist came back.
	            	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
	            	}
	                else if (playlist != null) {
	        			Intent bcIntent = new Intent();
	        			bcIntent.setAction(ACTION_PLAYLIST_LOADED);
	        			bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			currentPlaylist = playlist;
	        			bcIntent.putExtra(EXTRA_FILENAME, filename);
	        			bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        			broadcastManager.sendBroadcast(bcIntent);
	            	}
	                else {
	        			Intent bcIntent = new Intent();
	        			bcIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
	        			bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			
	        			// Whatever loadPlaylist left behind: STALE, NOT_FOUND, ERROR_LOADING, or
	        			// still LOADING when the loader failed without throwing.
	        			bcIntent.putExtra(EXTRA_STATUS, status.name());
	        			bcIntent.putExtra(EXTRA_FILENAME, filename);
	        			broadcastManager.sendBroadcast(bcIntent);
	                }
	            }
   	            else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
   	            }
        	} else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Read once, so later changes to currentPlaylist do not affect this expansion.
            	Playlist tempPlaylist = currentPlaylist;
            	String playlistId = null;
            	Playlist builtPlaylist = null;
            	if (tempPlaylist != null) {
                	playlistId = tempPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// A null filename still passes this test; savePlaylist then reports
                	// ERROR_SAVING.
                	boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	
                	// Catches a cancel that arrived before this request began; clearing
                	// tempPlaylist skips the build.
                	if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, tempPlaylist.id);
                		tempPlaylist = null;
                	}

                    if (tempPlaylist != null) {
						Resources res = getResources();
				        if (res != null) {
							expander = new Playlist.PlaylistBuilder(tempPlaylist.id, tempPlaylist.title);
					        if (expander != null) {
								// All four array ids must be supplied, because 0 is not a valid
								// resource id for getStringArray.
								String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.author = tempPlaylist.author;
								expander.imageUrl = tempPlaylist.imageUrl;
								expander.description = tempPlaylist.description;
								expander.link = tempPlaylist.link;
								builtPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					        }
				        }
                	}
					// A builder cancelled mid-build reports CANCELLED_EXPANDING even when build
					// returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (builtPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out and before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(builtPlaylist);
                        if (builtPlaylist != null) {
							Intent bcIntent = new Intent();
							bcIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = builtPlaylist;
							bcIntent.putExtra(EXTRA_PLAYLIST_ID, builtPlaylist.id);
							broadcastManager.sendBroadcast(bcIntent);
                        }
                        // The save runs on this same worker thread, so EXPANDED is followed by
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
							savePlaylist(builtPlaylist, filename);
                    	}
                	} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
                	}
                } else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whichever playlist was last loaded or expanded; a null playlist or empty
            	// filename ends in ERROR_SAVING.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the running
        // task at once instead of waiting behind it; the queued CANCEL intent later does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
        	if (loader != null) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (expander != null) {
        		expander.cancel();
        	}
        	// Stopping the service leads to onDestroy, which cancels any loader or builder that is
        	// still pending.
        	stopSelf();
        }
        // Every intent, cancel included, still goes to IntentService so it is queued and handled
        // in order.
        return super.onStartCommand(intent, flags, startId);
    }

	private void savePlaylist(Playlist playlist, String filename)
    {
    	// Each failing precondition, and any IOException from the save, falls through to the
    	// ERROR_SAVING broadcast below.
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// A loader built around the playlist does the writing, and it is stored in the shared
    		// field so a cancel can reach it.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader == null) {
    			return;
    		}
			try {
				loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
    			Intent bcIntent = new Intent();
    			bcIntent.setAction(ACTION_PLAYLIST_SAVED);
    			bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			bcIntent.putExtra(EXTRA_FILENAME, filename);
    			broadcastManager.sendBroadcast(bcIntent);
    			return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		PlaylistStatus status = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so time spent in load does not count toward the playlist's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: with the one-day limit and a timestamp two days old, age is
					// 172,800,000 ms, above 86,400,000, so the status becomes STALE and null is
					// returned.
					long age = now - loader.timestamp;
					// A negative age, from a timestamp later than now, counts as stale unless the
					// limit is 0 or less.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist reaches AudioService; stale ones are never handed
                        // over.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
						setStatus(PlaylistStatus.STALE);
                    }
                }
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// This local status is set only by the two catch blocks, so a cancelled or failed
			// loader leaves the field at LOADING.
			if (status != null) {
				setStatus(status);
			}
		}
		return playlist;
	}

    /**
     * The field and the preference are updated together so the worker thread and the static
     * helpers see the same state.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREFS_STATUS, status.name());
				// commit writes before it returns, so a receiver that calls getStatus after the
				// next broadcast reads this value.
				ed.commit();
			}
	    }
    }

	private void broadcastError(String filename, String playlistId) {
		Intent bcIntent = new Intent();
		bcIntent.setAction(ACTION_ERROR);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the kind of failure apart by this status name, because every error uses
		// the same ACTION_ERROR action.
		bcIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			bcIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(bcIntent);
	}
}
