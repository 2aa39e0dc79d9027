package com.mivorio.dev381207.app648057;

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
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Podcast list screen. It shows the playlist built from the bundled resource arrays or, when
 * they hold a feed, the one Podcast24294_PlaylistManager loads from Podcast24294_playlist.json
 * or expands and saves there. A tap opens the episode in Podcast24294_Episode; the context menu
 * offers the track info dialog, whose results arrive through TrackInfoDownloadListener,
 * TrackInfoLoadedListener, Podcast24294ShowTrackInfoRunnable and
 * Podcast24294TrackInfoErrorRunnable. The player buttons, the options menu and the context
 * menu play, download and delete episodes through AudioService and AudioCacheService.
 */
public class Podcast24294 extends MivorioActivity implements PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
	// Dialog ids
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GET_TRACK_INFO_DIALOG = 3;

	private static final String PLAYLIST_FILENAME = "Podcast24294_playlist.json";
	private static final String PLAYLIST_ID = "Podcast24294/podcast_playlist_648057_381207_24294";
	private static final String EPISODE_CLASS = "com.mivorio.dev381207.app648057.Podcast24294_Episode";
	private static final String MANAGER_PREFIX = "com.mivorio.dev381207.app648057.Podcast24294.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev381207.app648057.PlaylistManager.extra.";
	private static final String APP_PREFIX = "com.mivorio.dev381207.app648057.";

	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	// Track info dialog: the fields the track info helpers fill
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * The live stream whose status page could not be read. Asking again for its track info shows
	 * the title and description without a new fetch.
	 */
	volatile String lastErrorHtml;
	private int trackInfoScrollY;
	private AudioItem pendingTrackInfoItem;
	private TrackInfoTask trackInfoTask;
	private View trackInfoView;

	// Playlist
	private Playlist playlist;
	private boolean playlistExpandable;
	private RecyclerView recyclerView;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Audio service and cache service connections
	private AudioService audioService;
	private boolean audioServiceBound;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private final ServiceEventReceiver serviceEventReceiver = new ServiceEventReceiver();

	private final ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			// The service's own copy of this playlist, so the rows follow its current track
			if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				showPlaylist(audioService.getPlaylist());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioService = null;
		}
	};

	private final ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			// The shared cache file, with this podcast's own file folded into it once
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeFile("Podcast24294_cache.dat");
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			adapter.setCacheSnapshot(audioCacheService);
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioCacheService = null;
		}
	};

	/**
	 * Builds the play request that travels with a "download and play" request to the cache
	 * service. The title extra is added only when non-empty. requestCode must differ between
	 * calls, since PendingIntents that differ only in extras are the same one.
	 */
	static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
	{
		Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_MANAGER_PREFIX", Podcast24294_PlaylistManager.getActionPrefix());
		if (title != null && title.length() > 0) {
			intent.putExtra("com.mivorio.dev381207.app648057.extra.TITLE", title);
		}
		// Lets the service ask the playlist manager for the saved playlist
		Intent loadIntent = Podcast24294_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
		return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast24294_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, null, R.layout.podcast_list_row_podcast24294));

		playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24294_track_types, R.array.Podcast24294_track_files);
		if (playlistExpandable) {
			// The manager reports the loaded or expanded playlist through its broadcasts
			playlistManagerReceiver = new PlaylistManagerReceiver();
			IntentFilter filter = new IntentFilter(MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED");
			filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED");
			filter.addAction(MANAGER_PREFIX + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(this).registerReceiver(playlistManagerReceiver, filter);
			if (!Podcast24294_PlaylistManager.isLoadingOrExpanding(this)) {
				loadPlaylist();
			}
		}
		else {
			// Built here from the bundled arrays: no file or network is read
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
			builder.id = PLAYLIST_ID;
			builder.addTracks(this, R.array.Podcast24294_track_files, R.array.Podcast24294_track_titles,
					R.array.Podcast24294_track_descriptions, R.array.Podcast24294_track_types);
			builder.origin = Playlist.PlaylistOrigin.MANUAL;
			builder.repeatMode = Playlist.RepeatMode.OFF;
			builder.detailActivityClassName = EPISODE_CLASS;
			showPlaylist(builder.build());
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.START", null, this, AudioService.class);
		intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
		audioServiceBound = bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		Intent cacheIntent = new Intent(APP_PREFIX + "AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		startService(cacheIntent);
		cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);

		IntentFilter filter = new IntentFilter(APP_PREFIX + "broadcast.STATE_CHANGED");
		filter.addAction(APP_PREFIX + "broadcast.POSITION_CHANGED");
		filter.addAction(APP_PREFIX + "broadcast.ERROR");
		filter.addAction(APP_PREFIX + "AudioCache.broadcast.STATUS_CHANGE");
		filter.addAction(APP_PREFIX + "AudioCache.broadcast.DOWNLOADED");
		filter.addAction(APP_PREFIX + "AudioCache.broadcast.DELETED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(serviceEventReceiver, filter);
	}

	@Override
	protected void onStop()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceEventReceiver);
		if (cacheServiceBound) {
			AudioCacheService.saveCache(this, audioCacheService);
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioService = null;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		if (playlistManagerReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		cancelLoadTrackInfo();
		super.onDestroy();
	}

	/**
	 * Asks the manager for the saved playlist, at most a day old.
	 */
	private void loadPlaylist()
	{
		Intent intent = new Intent(MANAGER_PREFIX + "action.LOAD", null, this, Podcast24294_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);
		startService(intent);
	}

	/**
	 * Hands the manager an empty playlist to expand from the resource arrays and save.
	 */
	private void expandPlaylist()
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = PLAYLIST_ID;
		builder.origin = Playlist.PlaylistOrigin.MANUAL;
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = EPISODE_CLASS;
		Podcast24294_PlaylistManager.setCurrentPlaylist(builder.build());

		Intent intent = new Intent(MANAGER_PREFIX + "action.EXPAND", null, this, Podcast24294_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Podcast24294_track_files);
		intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Podcast24294_track_titles);
		intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Podcast24294_track_descriptions);
		intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Podcast24294_track_types);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void showPlaylist(Playlist newPlaylist)
	{
		playlist = newPlaylist;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		adapter.setPlaylist(playlist);
		adapter.notifyDataSetChanged();
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ((MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// No saved playlist, or a stale one: expand the feed again
				expandPlaylist();
			}
			else if ((MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED").equals(action)
					|| (MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				Playlist managerPlaylist = Podcast24294_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					showPlaylist(managerPlaylist);
				}
			}
		}
	}

	/**
	 * Hands the playlist to the manager and opens the episode at position.
	 */
	@Override
	public void onEpisodeClick(int position)
	{
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		Podcast24294_PlaylistManager.setCurrentPlaylist(playlist);
		Intent intent = new Intent(this, Podcast24294_Episode.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		AudioItem audioItem = playlist != null ? playlist.getItem(position) : null;
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(15, position, 0, R.string.audio_context_menu_play);
			// Files on a host can be downloaded into the cache, and deleted from it again
			if (audioItem.isDownloadable() && audioCacheService != null) {
				CacheItem.CacheState state = audioCacheService.getStatus(audioItem.uri);
				if (audioCacheService.isCached(audioItem.uri)) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete);
				}
				else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
				else {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
			}
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		AudioItem audioItem = playlist != null ? playlist.getItem(position) : null;
		if (audioItem == null) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 6:
				// onPrepareDialog of the progress dialog starts the fetch for pendingTrackInfoItem
				pendingTrackInfoItem = audioItem;
				showDialog(GET_TRACK_INFO_DIALOG);
				return true;
			case 11:
				// Download, then the cache service plays it through the PendingIntent
				if (audioCacheService != null) {
					handPlaylistToService();
					audioCacheService.startDownload(audioItem.uri, false, true,
							createPlayIntent(this, playlist, position, audioItem.title, IdGenerator.nextId()));
				}
				return true;
			case 12:
				if (audioCacheService != null) {
					audioCacheService.download(audioItem.uri, false);
				}
				return true;
			case 13:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
				return true;
			case 15:
				play(position);
				return true;
			case 19:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(audioItem.uri);
				}
				return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * The player buttons of the layout: play the current (or first) episode, pause, stop, and
	 * move to the next or previous one, through AudioService.
	 */
	public void onClick(View view)
	{
		if (audioService == null || playlist == null) {
			return;
		}
		boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
		String action = null;
		int id = view.getId();
		if (id == R.id.play) {
			play(Math.max(0, playlist.getCurrentIndex()));
		}
		else if (playingThis && id == R.id.pause) {
			action = audioService.getPauseAction();
		}
		else if (playingThis && id == R.id.stop) {
			action = audioService.getStopAction();
		}
		else if (playingThis && id == R.id.next) {
			action = audioService.getNextAction();
		}
		else if (playingThis && id == R.id.prev) {
			action = audioService.getPreviousAction();
		}
		if (action != null) {
			startService(new Intent(action, null, this, AudioService.class));
		}
	}

	/**
	 * Gives the service this playlist, unless it holds it already.
	 */
	private void handPlaylistToService()
	{
		if (audioService != null && !playlist.isSamePlaylist(audioService.getPlaylist())) {
			audioService.setPlaylist(playlist);
		}
		if (audioService != null) {
			audioService.playerType = 2;
			audioService.setActive(true);
		}
	}

	/**
	 * Plays the episode at index through AudioService.
	 */
	private void play(int index)
	{
		if (audioService == null) {
			return;
		}
		handPlaylistToService();
		Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
		intent.putExtra(APP_PREFIX + "extra.TRACK_INDEX", index);
		intent.putExtra(APP_PREFIX + "extra.PLAYER_TYPE", 2);
		startService(intent);
	}

	/**
	 * The service's and the cache's news: the current track's title and time, and the rows' state.
	 */
	public class ServiceEventReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.startsWith(APP_PREFIX + "AudioCache.")) {
				recyclerView.getAdapter().notifyDataSetChanged();
				return;
			}
			if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist())) {
				return;
			}
			TextView titleView = (TextView) findViewById(R.id.track_title);
			TextView timeView = (TextView) findViewById(R.id.time_current);
			if ((APP_PREFIX + "broadcast.POSITION_CHANGED").equals(action)) {
				timeView.setText(TimeFormatter.formatMillis(intent.getIntExtra(APP_PREFIX + "extra.SEEK_POSITION", 0)));
			}
			else if ((APP_PREFIX + "broadcast.ERROR").equals(action)) {
				titleView.setText(intent.getStringExtra(APP_PREFIX + "extra.ERROR_MESSAGE"));
			}
			else {
				AudioItem current = audioService.getCurrentItem();
				titleView.setText(current != null ? current.title : "");
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.podcast_list_options_menu, menu);
		menu.removeItem(R.id.share);
		if (!playlistExpandable) {
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.refresh) {
			expandPlaylist();
		}
		else if (id == R.id.goto_current_track) {
			// The episode the service plays, when it plays this playlist
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.getCurrentIndex() != -1) {
				Intent intent = new Intent(this, Podcast24294_Episode.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TRACK_INDEX", playlist.getCurrentIndex());
				Podcast24294_PlaylistManager.setCurrentPlaylist(playlist);
				startActivity(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, AudioService.class));
			}
		}
		else if (id == R.id.shuffle_mode_on || id == R.id.shuffle_mode_off) {
			if (playlist != null) {
				playlist.shuffleMode = id == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		else if (id == R.id.repeat_mode_off || id == R.id.repeat_mode_all || id == R.id.repeat_mode_single) {
			Playlist.RepeatMode mode = id == R.id.repeat_mode_all ? Playlist.RepeatMode.ALL_TRACKS
					: id == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.OFF;
			if (playlist != null) {
				playlist.repeatMode = mode;
			}
			if (audioService != null) {
				audioService.setRepeatMode(mode);
			}
		}
		else if (id == R.id.preferences) {
			startActivity(new Intent(this, PodcastPreferences.class));
		}
		else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Shows a live stream's status; the other track info results arrive through the helpers.
	 */
	void showTrackInfo(AudioItem item, StreamInfo info)
	{
		removeDialog(GET_TRACK_INFO_DIALOG);
		cancelLoadTrackInfo();
		String nl = System.getProperty("line.separator");
		trackInfoTitle = item.title;
		trackInfoShoutcast = "";
		// StreamInfo.empty() stands for no status: only the title and description are shown
		if (info != null && info != StreamInfo.empty()) {
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle += nl + nl + info.getSongTitle();
			}
			trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ nl + getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ nl + getString(R.string.metadata_max_listeners, info.maxListeners)
					+ nl + getString(R.string.metadata_bitrate, info.bitrate);
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
		updateTrackInfoImage();
		showingTrackInfo = true;
		startTrackInfoFade();
		showDialog(TRACK_INFO_DIALOG);
	}

	/**
	 * Forgets the running or finished track info request.
	 */
	void cancelLoadTrackInfo()
	{
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
	}

	/**
	 * A new track info dialog opens scrolled to the top.
	 */
	void updateTrackInfoImage()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * The track info dialog is made anew for the next showDialog.
	 */
	void startTrackInfoFade()
	{
		removeDialog(TRACK_INFO_DIALOG);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == GET_TRACK_INFO_DIALOG) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					cancelLoadTrackInfo();
					removeDialog(GET_TRACK_INFO_DIALOG);
				}
			});
			return progressDialog;
		}
		if (id == TRACK_INFO_DIALOG) {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					showingTrackInfo = false;
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, closeListener);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			});
			return builder.create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG && showingTrackInfo && trackInfoView != null) {
			setTrackInfoText(R.id.title_text, 0, 0, trackInfoTitle != null && trackInfoTitle.length() > 0
					? trackInfoTitle : getString(R.string.track_has_no_title));
			setTrackInfoText(R.id.artist_text, R.id.artist_heading, R.id.artist_line, trackInfoArtist);
			setTrackInfoText(R.id.album_text, R.id.album_heading, R.id.album_line, trackInfoAlbum);
			setTrackInfoText(R.id.year_text, R.id.year_heading, R.id.year_line, trackInfoYear);
			setTrackInfoText(R.id.shoutcast_text, R.id.shoutcast_heading, R.id.shoutcast_line, trackInfoShoutcast);
			setTrackInfoText(R.id.description_text, R.id.description_heading, R.id.description_line, trackInfoDescription);
			ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				scrollView.scrollTo(0, trackInfoScrollY);
			}
		}
		else if (id == GET_TRACK_INFO_DIALOG) {
			startTrackInfoTask();
		}
	}

	/**
	 * Shows the text in the view, or hides it with its heading and line when it is empty.
	 */
	private void setTrackInfoText(int textId, int headingId, int lineId, String text)
	{
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		if (textView != null) {
			textView.setText(text);
			textView.setVisibility(visibility);
		}
		for (int viewId : new int[] { headingId, lineId }) {
			View view = viewId != 0 ? trackInfoView.findViewById(viewId) : null;
			if (view != null) {
				view.setVisibility(visibility);
			}
		}
	}

	/**
	 * Starts the fetch behind the progress dialog: a live stream's status, an asset's tags or a
	 * remote file's tags. A live stream whose status page failed before shows at once.
	 */
	private void startTrackInfoTask()
	{
		AudioItem item = pendingTrackInfoItem;
		if (item == null) {
			removeDialog(GET_TRACK_INFO_DIALOG);
			return;
		}
		if (item.isLiveStream()) {
			if (item.uri == null || item.uri.equals(lastErrorHtml)) {
				new Podcast24294ShowTrackInfoRunnable(this, item).run();
				return;
			}
			trackInfoTask = new MetadataTask(new TrackInfoDownloadListener(this, item));
			trackInfoTask.execute(item.uri);
		}
		else if (item.isAsset()) {
			String folder = playlist.folder;
			String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
			try {
				AssetFileDescriptor afd = getAssets().openFd(path);
				trackInfoTask = new AssetInfoTask(new TrackInfoLoadedListener(this, item));
				trackInfoTask.execute(afd);
			}
			catch (IOException e) {
				e.printStackTrace();
				cancelLoadTrackInfo();
				new Podcast24294TrackInfoErrorRunnable(this).run();
			}
		}
		else {
			trackInfoTask = new RemoteMetadataTask(new TrackInfoLoadedListener(this, item));
			trackInfoTask.execute(item.uri);
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast24294_activity_title);
	}
}
