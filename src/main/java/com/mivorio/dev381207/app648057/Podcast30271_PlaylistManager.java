/*
 * Loads, expands and saves podcast playlists on an IntentService worker thread, one queued request
 * at a time, and reports each outcome to in-process receivers through LocalBroadcastManager. A
 * load request reads a playlist file, turns it away when it is older than a maximum age, and
 * publishes it as the static current playlist. An expand request rebuilds that current playlist
 * with tracks from four string-array resources and can then save it; a save request writes the
 * current playlist to a file. Progress is kept as a PlaylistStatus in a field and in
 * SharedPreferences, so the static status queries work from any component. Cancel requests are
 * caught on the main thread in onStartCommand and set flags that the worker checks between steps.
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

public class Podcast30271_PlaylistManager extends IntentService {

	/**
	 * The action and broadcast names all begin with the string returned by getActionPrefix, while
	 * the extra keys below use a shorter prefix without the Podcast30271 segment.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev381207.app648057.Podcast30271.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.mivorio.dev381207.app648057.Podcast30271.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev381207.app648057.Podcast30271.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev381207.app648057.Podcast30271.PlaylistManager.action.SAVE";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev381207.app648057.Podcast30271.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev381207.app648057.Podcast30271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev381207.app648057.Podcast30271.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev381207.app648057.Podcast30271.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev381207.app648057.Podcast30271.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev381207.app648057.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS";

	/**
	 * setStatus writes the status name under KEY_STATUS in this preferences file, and readStatus
	 * reads it back.
	 */
	private static final String PREFS_PLAYLIST_MGR = "com.mivorio.dev381207.app648057.Podcast30271.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * These volatile fields are written by onHandleIntent on the worker thread and read or changed
	 * by onStartCommand and onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only a cancel intent sets this, and nothing here clears it, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives each service instance and is shared with the static getter
	 * and setter.
	 */
	private static Playlist currentPlaylist;

	public Podcast30271_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Podcast30271_PlaylistManager");
	}


	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
	 * onHandleIntent would use its one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast30271_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		// Kept in the field so onStartCommand and onDestroy can mark this load cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;

		try {
			// The clock is read before loading, so the age below is measured from the start of the
			// request.
			long now = System.currentTimeMillis();

			loader.load(this, filename);
			// Returns null without changing status, so the status stays LOADING as set by
			// onHandleIntent.
			if (loader.isCancelled() || loader.isFailed())
				return playlist;

			long age = now - loader.timestamp;
			// Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age is
			// 90000000 and the file is STALE; a timestamp later than now gives a negative age,
			// which is also STALE.
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
			{
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		}
		catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
		catch (IOException e) { e.printStackTrace();setStatus(PlaylistStatus.ERROR_LOADING); }

		return playlist;
	}


	/**
	 * Reads the persisted status, so it works with no service instance running; the stored name
	 * must match a PlaylistStatus constant, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_PLAYLIST_MGR, MODE_PRIVATE);
		if (preferences != null && preferences.contains(KEY_STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev381207.app648057.Podcast30271.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast,
	 * and nothing is written.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// While the status is SAVING, onDestroy leaves the loader running so the write can finish.
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;

		try {
			loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
			return;
		}
		catch(IOException e) { e.printStackTrace(); }

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus s)
	{
		status = s;

		SharedPreferences preferences = getSharedPreferences(PREFS_PLAYLIST_MGR, MODE_PRIVATE);
		if (preferences == null) return;

		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) return;

		editor.putString(KEY_STATUS, s.name());
		editor.commit();
	}

	/**
	 * The broadcast carries the current status, so callers set the failure status before calling;
	 * null filename or id are left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, which is set before any intent
		// is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// stop an unfinished load, but let a save complete
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here because onHandleIntent runs queued intents one after another, so a cancel
		// left to it would only arrive once the running work had ended.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if (expander != null) expander.cancel();

			stopSelf();
		}

		// The cancel intent is still passed on, so it is queued and later reaches the empty branch
		// in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// default maximum age: one day
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);

			// Checked before the null result, so a cancelled load is reported as CANCELLED_LOADING
			// through the error broadcast rather than as not loaded.
			if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// The status extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
			// the loader was cancelled or failed.
			if (playlist == null) {
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				return;
			}

			if (playlist != null) {
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);

				// The current playlist is replaced before the broadcast, so receivers that call
				// getCurrentPlaylist see the new one.
				setCurrentPlaylist(playlist);
				i.putExtra(EXTRA_FILENAME, filename);
				i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(i);
			}
			return;
		}

		if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			Playlist base = currentPlaylist;
			if (base == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String id = base.id;
			// Each resource id defaults to 0, which is never a valid Android resource id, so
			// getStringArray would throw Resources.NotFoundException; callers must pass all four.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off; an absent filename is null, passes this test,
			// and makes savePlaylist end with ERROR_SAVING.
			boolean save = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expanded = null;

			// A cancel that arrived before this point skips building altogether.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, base.id);
			} else if (base != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistBuilder(base.id,base.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// The builder gets the base id and title, and the remaining metadata is
						// copied from the base playlist before any tracks are added.
						expander.title = base.title;
						expander.author = base.author;
						expander.description = base.description;
						expander.imageUrl = base.imageUrl;

						// The four arrays are passed as parallel lists in the order files, titles,
						// descriptions, track types.
						expanded = expander.addTracks(files,titles,descriptions,trackTypes).build();
					}
				}
			}

			// Checked before the null result, so a cancelled build is reported as
			// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null,id);
				return;
			}

			if (expanded == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,id);
				return;
			}

			setStatus(PlaylistStatus.EXPANDED);
			// Receives the expanded playlist, before currentPlaylist is replaced.
			AudioService.onPlaylistExpanded(expanded);

			if (expanded != null)
			{
				final Intent bcastIntent = new Intent();
				bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				setCurrentPlaylist(expanded);
				bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
				broadcastManager.sendBroadcast(bcastIntent);
			}

			// Saving runs after the expanded broadcast, so the status goes from EXPANDED to SAVING
			// and then to SAVED or ERROR_SAVING, each save outcome with its own broadcast.
			if (save)
			{
				savePlaylist(expanded,filename);
			}

			return;
		}

		if (ACTION_SAVE.equals(action)) {
			// Saves whatever the current playlist is at this moment, as set by a load, an expand
			// or setCurrentPlaylist; a null playlist ends with ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
			return;
		}

		if (ACTION_CANCEL.equals(action))
		{
			// cancellation is handled in onStartCommand
		}
	}
}
