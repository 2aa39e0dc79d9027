/*
 * Shows a podcast's episode list in a RecyclerView and drives playback, downloads, track info and
 * ringtone setting through two bound services and local broadcasts. onCreate either asks the
 * playlist manager service to load a saved playlist (which may lead to expanding the resource
 * playlist) or builds the playlist at once from resource arrays; the manager's broadcasts then
 * replace mPlaylist and refresh the adapter. onStart binds the audio service and the audio cache
 * service and registers four local receivers; onStop saves, unbinds and unregisters. When the
 * audio service connects, the activity adopts the service's playlist if it is the same one, or
 * hands its own over, then starts a background cache sync. Context menu entries carry the action
 * in the group id and the playlist position in the item id.
 */
package com.mivorio.dev381207.app648057;

import android.Manifest;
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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity serves as the click listener, the episode click listener and the context menu
 * listener that refreshAdapter passes to PlaylistAdapter when it first builds the adapter.
 */
public class Podcast24290 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener
{
    //
    // Member variables
    // =========================================================================================
	//
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Taken from the binder in onServiceConnected and set to null in onDestroy;
	 * onServiceDisconnected and onStop change only the bound flags, so a non-null value does not
	 * by itself mean the service is still bound.
	 */
	private AudioService mAudioService;
	/**
	 * The four receivers are created and registered with mLocalBroadcastManager in onStart, then
	 * unregistered and set back to null in onStop; a non-null field means its receiver is
	 * registered, which keeps onStart from registering it twice.
	 */
	private AudioServiceReceiver mAudioServiceReceiver;
	private SetRingtoneReceiver mSetRingtoneReceiver;
	private PlaylistManagerReceiver mPlaylistManagerReceiver;
    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Playlist shown by the list. Playlist manager broadcasts replace it, and onServiceConnected
     * swaps in the service's own instance when the service already holds the same playlist, so
     * from then on the activity and the service share one object and index or mode changes reach
     * both.
     */
    private Playlist mPlaylist;
	private int mToolbarColor;
	/**
	 * Last text put in the track title view; saved as StatusText so onCreate can show it again
	 * after recreation.
	 */
	private String mStatusText;

    protected LinearLayoutManager mLayoutManager;
    protected RecyclerView mRecyclerView;
    /**
     * Whether the refresh item stays in the options menu. It becomes true only for an expandable
     * playlist, and onCreateOptionsMenu removes the item and clears mRefreshMenuItem when it is
     * false.
     */
    private boolean mNeedRefreshAction;
    /**
     * Set when a refresh animation is requested before mRefreshMenuItem exists;
     * onCreateOptionsMenu starts the animation once it finds the item. Saved as
     * StartProgressWhenActionReady so a rotation during an expand keeps the indicator.
     */
    private boolean mRefreshAnimating;
    private android.view.MenuItem mRefreshMenuItem;
    /**
     * True when the resource arrays describe a playlist that goes through the playlist manager. It
     * decides whether onCreate and onRestart load or expand through the manager and whether onStop
     * saves the playlist.
     */
    private boolean mPlaylistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service exist; onCreate sets it to
     * false, and onServiceConnected or refreshAdapter clears it after acting.
     */
    private boolean mPlayOnLoad;

	/**
	 * These views are looked up lazily by the methods that write to them, and onStop and playTrack
	 * set some of them back to null so the next update looks them up again.
	 */
	private SeekBar mSeekBar;
	private TextView mCurrentTimeView;
	private TextView mTrackTitleView;
	/**
	 * -1 means the activity id has not been read yet. onCreate fills it in.
	 */
	int mActivityId = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance when the activity is recreated for a
     * configuration change and reset in onPause.
     */
    private boolean mRetainingConfig;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra on first creation, or -1
     * for none. Whichever of onServiceConnected and refreshAdapter first sees both a playlist and
     * a service uses it and resets it to -1, so the track is started at most once.
     */
    private int mAutoPlayTrack = -1;
    /**
     * Static switch for the download and download-and-play entries built in
     * onCreateItemContextMenu; it is shared by every instance of this activity.
     */
    static private boolean mDownloadMenuEnabled = true;
	/**
	 * Pending ringtone request kept across permission prompts: mPendingItemIndex holds the request
	 * kind (1 ringtone, 2 notification, 3 alarm, also used as the permission request code) and
	 * mPendingRingtoneType holds the playlist position. Both are -1 when nothing is pending.
	 */
	private int mPendingItemIndex = -1;
	private int mPendingRingtoneType = -1;
	/**
	 * Cache service taken from mAudioCacheServiceConnection and set to null by onStop after
	 * unbinding. isFileCached and CacheSyncTask copy it into a local before use, since they run on
	 * the sync task's background thread.
	 */
	private AudioCacheService mAudioCacheService;
	private AudioCacheServiceReceiver mAudioCacheReceiver;
    /**
     * Bound and bind-requested flags for the cache service, paired like those of the audio
     * service: onStart binds only when both are false, and onStop unbinds when either is true and
     * then clears both.
     */
    private boolean mCacheServiceBound;
    private boolean mCacheServiceBindRequested;
    private CacheSnapshot mCacheSnapshot;
    /**
     * Latest cache sync task; startCacheSync cancels the previous one before replacing it, and
     * onStop cancels and clears it.
     */
    private CacheSyncTask mCacheSyncTask;
    private int mDisplayRotation = -1;

    /**
     * Default play mode, read again from PodcastPreferences on every onStart.
     */
    private PlayerType mStreamMode = PlayerType.STREAM;

    private int mPrimaryTextColor = -536870913;
    private int mSecondaryTextColor = -536870913;

	/**
	 * Flag indicating whether we are waiting for a response to a request to bind to AudioService.
	 */
	private boolean mServiceBindRequested = false;
	/**
	 * Flag indicating whether we are bound to AudioService.
	 */
	private boolean mServiceBound = false;
    /**
     * Gates for context groups 1, 2 and 3 in onContextItemSelected; with a flag false, the
     * matching set-ringtone, set-notification or set-alarm request is ignored.
     */
    private boolean mSetRingtonePermitted = false;
    private boolean mSetNotificationPermitted = false;
    private boolean mSetAlarmPermitted = false;
    /**
     * mShareEnabled gates the share context entry and its handler (group 4); mShareMenuVisible
     * decides whether onCreateOptionsMenu keeps the share action in the toolbar.
     */
    private boolean mShareEnabled = true;
    private boolean mShareMenuVisible = true;

    /**
     * Static, so one helper serves all instances; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ActivityHelper parentHelper = new MivorioActivity.ActivityHelper();

    /**
     * Preference keys under which savePlaylistState stores the playback state name and the current
     * track index.
     */
    private final static String PLAYER_STATE = "playerState";
    private final static String CURRENT_TRACK = "currentTrack";

    /**
     * Toggled on each blink so the time view alternates between hidden and shown.
     */
    private boolean mBlinkVisible = false;
    /**
     * Built with the no-argument constructor on the thread that creates the activity, the main
     * thread, so runnables posted by showTrackInfo and onPrepareDialog change dialogs on that
     * thread.
     */
    private final Handler handler = new Handler();

// Track info
// =================================================================================================
//
    private View mTrackInfoView;
    /**
     * Scroll offset of the track info dialog's text: onSaveInstanceState reads it from the scroll
     * view, onCreate restores it, onPrepareDialog scrolls back to it, and showTrackInfo resets it
     * to 0 for a new item.
     */
    int mTrackInfoScrollY;
    /**
     * Texts shown in the track info dialog, filled by setTrackInfo and saved and restored with the
     * instance state so the dialog can be rebuilt after recreation; onPrepareDialog hides a
     * section whose text is null or empty.
     */
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * Item whose information is being fetched while progress dialog 3 is up. Saved as the
     * GettingTrackInfo parcelable, so after recreation onPrepareDialog for dialog 3 can start the
     * fetch again; cleared once the result is shown or the fetch is cancelled or fails.
     */
    AudioItem mPendingTrackItem;
    /**
     * Running fetch task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask mTrackInfoTask;
    /**
     * URL that isNewBadHtml compares against; a live stream with this URL opens its info without
     * fetching metadata. Being volatile, a write on one thread is seen by reads on another.
     */
    volatile String mLastBadHtml;
    /**
     * True while track info dialog 2 is showing and cleared by its OK button and cancel listener;
     * when restored as true, onCreate loads the playlist with a maximum age of 0.
     */
    boolean mShowingTrackInfo;

// Toast
// =================================================================================================
//
    private Toast mToast = null;

// Blinking timer
// =================================================================================================
//
    private BlinkTimer mBlinker = new BlinkTimer(
        new Runnable() {
            // Flips the current-time view between hidden and shown on each run. mBlinkVisible
            // starts false, so the first run hides the view and the second shows it; nothing
            // happens while the view has not been found.
            @Override
            public void run() {
                if (mCurrentTimeView != null) {
                    int visibility;
                    if (mBlinkVisible) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.INVISIBLE;
                    }
                    mCurrentTimeView.setVisibility(visibility);
                    mBlinkVisible = !mBlinkVisible;
                }
            }
        }
    );

// ServiceConnection

	/**
     * Defines callbacks for service binding, passed to bindService()
     */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected ( ComponentName className, IBinder service )
        {
			// The binder hands over a reference to the service; if get() yields null, the playlist
			// setup below is skipped and only the menu is refreshed.
			ServiceBinder binder = (ServiceBinder)service;
            mAudioService = (AudioService)binder.serviceReference.get();
            mServiceBound = true;
            // Three cases for the service's playlist: non-empty and the same as ours, so the
            // activity adopts the service's instance with its position and state; non-empty but
            // different, so nothing is handed over and the other playlist keeps playing; null or
            // empty, so ours is given to the service.
            if (mPlaylist != null && mAudioService != null) {
            // If the service already holds a playlist that is the same as ours, switch to the
            // service's copy so that its current item and state are kept.
                Playlist servicePlaylist = mAudioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (mPlaylist.isSamePlaylist(servicePlaylist)) {
                        mPlaylist = servicePlaylist;
                        mAudioService.playerType = 2;
                        mAudioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.playerType = 2;
                    mAudioService.setActive(true);
                }
                // With the service known, the sync can also align the playing and paused marks of
                // the current track.
                startCacheSync();
                // Pending playback starts here when the service connects after the playlist is
                // ready; refreshAdapter covers the opposite order. An explicit track wins over
                // mPlayOnLoad, and unlike refreshAdapter this path does not check whether the
                // service is stopped or paused.
                if (mAutoPlayTrack >= 0) {
                    playTrack(mAutoPlayTrack);
                    mAutoPlayTrack = -1;
                    mPlayOnLoad = false;
                } else if (mPlayOnLoad) {
                    playTrack(0);
                    mPlayOnLoad = false;
                }
            }
            // Rebuilds the menu so onPrepareOptionsMenu can show goto_current_track now that the
            // service is known.
            supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected ( ComponentName className )
        {
			// Only the flag changes; mAudioService keeps its old reference until onDestroy.
			mServiceBound = false;
		}
	};

    private ServiceConnection mAudioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            mAudioCacheService = (AudioCacheService)binder.serviceReference.get();
            mCacheServiceBound = true;
            // The cache service is pointed at audio_cache.dat and then has Podcast24290_cache.dat
            // merged in; a LOADED broadcast for either name triggers another sync. onStart repeats
            // these two calls when the service is already bound.
            mAudioCacheService.selectFile("audio_cache.dat");
            mAudioCacheService.mergeFile("Podcast24290_cache.dat");
            // Reactivates the audio service when it plays this activity's playlist.
            if (mAudioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist())) {
                mAudioService.setActive(true);
            }
            // The adapter receives the service so rows can show cache state; onServiceDisconnected
            // and onStop pass null to detach it.
            PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(mAudioCacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mCacheServiceBound = false;
            mCacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(null);
            }
        }
    };

	/**
	 * Updates the seek bar and time text from the service and reposts itself every 1000 ms while
	 * isPlaying is true, so the loop ends by itself once playback stops. A position of -1 still
	 * goes to setProgress, which clamps it to the bar's minimum, while the text shows 0:00.
	 */
	private Runnable mProgressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (mAudioService == null) {
				return;
			}
			if (mSeekBar == null) {
				return;
			}
		// Get the current seek position
			int seekPosition = mAudioService.getCurrentPosition();
		// Position -1 means nothing is playing, so the time text shows the start time
			if (seekPosition != -1) {
				mSeekBar.setProgress(seekPosition);
				setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
			} else {
				mSeekBar.setProgress(seekPosition);
				setCurrentTimeText("0:00");
			}
			if (mAudioService.isPlaying()) {
			// If we are playing, update this UI again after a short time.
				mSeekBar.postDelayed(mProgressUpdater, 1000L);
			}
		}
	};

// Event receivers
// =================================================================================================
//
	public class PlaylistManagerReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive ( Context context, Intent intent )
        {
			// LOADED and EXPANDED both take the result from
			// Podcast24290_PlaylistManager.getSharedPlaylist() rather than from the intent; LOADED
			// saves it back at once, while EXPANDED relies on the SAVE_AFTER_EXPANDING extra that
			// expandPlaylist sends. NOT_LOADED falls back to expanding the resource playlist.
			String action = intent.getAction();
			if ("com.mivorio.dev381207.app648057.Podcast24290.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// The playlist manager loaded a playlist, so copy it to our playlist member variable
				boolean playlistPlaying = false;
				if (mAudioService != null) {
					Playlist servicePlaylist = mAudioService.getPlaylist();
					playlistPlaying = servicePlaylist == null || servicePlaylist.isSamePlaylist(mPlaylist);
				}
				// Modes are read before the swap because getShuffleMode reads mPlaylist; the new
				// playlist keeps the old shuffle mode, and getRepeatMode gives OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast24290_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					mPlaylist = loadedPlaylist;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = shuffleMode;
					// Carries the service's current track and playback state into the new playlist
					// when both describe the same playlist, then hands it to the service.
					syncWithServicePlaylist(mPlaylist);
					refreshAdapter();
					savePlaylist();	// Make sure we save the updated playlist to local storage
					if (playlistPlaying) {
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev381207.app648057.Podcast24290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Looks like there is no saved playlist. Tell the playlist manager to
			// expand the embedded playlist
				expandPlaylist();
			} else if ("com.mivorio.dev381207.app648057.Podcast24290.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// The playlist manager expanded a playlist, so copy it to our mPlaylist member variable
				boolean playlistPlaying = false;
				if (mAudioService != null) {
					Playlist servicePlaylist = mAudioService.getPlaylist();
					playlistPlaying = servicePlaylist == null || servicePlaylist.isSamePlaylist(mPlaylist);
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Podcast24290_PlaylistManager.getSharedPlaylist();
				if (expandedPlaylist != null) {
					mPlaylist = expandedPlaylist;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(mPlaylist);
					refreshAdapter();
					if (playlistPlaying) {
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
                }
				stopRefreshAnimation();
			} else if ("com.mivorio.dev381207.app648057.Podcast24290.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to do at this point
			} else if ("com.mivorio.dev381207.app648057.Podcast24290.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PlaylistStatus.valueOf needs the extra to be exactly a constant name; other text
				// throws IllegalArgumentException. Only an expand error needs action, to stop the
				// refresh animation that expandPlaylist started.
				String status = intent.getStringExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Events are ignored unless the service plays this activity's playlist, which also
            // means mAudioService is non-null in the branches below.
            if (!isPlaylistPlaying()) {
            // If the playlist playing in the service is not the one we are dealing with here
            // then bail out and don't bother updating the UI.
                return;
            }
            if ("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 0);
                // A state change redraws the whole list so row indicators follow the service.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED".equals(action)) {
                // onStop clears mSeekBar, so the view is found again on the first position update
                // after a restart. The maximum is reset from the service's duration on each
                // update, and a missing position extra counts as 0.
                if (mSeekBar == null) mSeekBar = (SeekBar) findViewById(R.id.seekbar);
                if (mSeekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev381207.app648057.extra.SEEK_POSITION", 0);
                    mSeekBar.setMax(mAudioService.getDuration());
                    mSeekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                }
            } else if ("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Nothing to do at this point
            } else if ("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED".equals(action)) {
            // Nothing to do at this point
            } else if ("com.mivorio.dev381207.app648057.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // Nothing to do at this point
            } else if ("com.mivorio.dev381207.app648057.SetRingtoneService.ERROR".equals(action)) {
            // Errors are not reported here
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (mPlaylist != null) {
                        mPlaylist.indexOfUri(url);
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED".equals(action)) {
                // The deletion toast appears only when the URL belongs to a track of this
                // playlist; indexOfUri gives -1 otherwise.
                String url = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (mPlaylist != null) {
                        int index = mPlaylist.indexOfUri(url);
                        if (index != -1) {
                            Toast.makeText(Podcast24290.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED".equals(action)) {
                // Reacts only to the two cache files chosen in mAudioCacheServiceConnection,
                // re-running the sync so cached flags match the freshly loaded data.
                String fileName = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast24290_cache.dat")) {
                        startCacheSync();
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED".equals(action)) {
            // Nothing to do at this point
            } else if ("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors appear as a long toast; a null or empty message is dropped.
                String error = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast24290.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

// Support functions
// =================================================================================================
//
	static PendingIntent createPlayIntent(Context context, Playlist playlist, int index, String title, int rc)
    {
		// Builds a service PendingIntent that starts AudioService with the PLAY action for index,
		// carrying the playlist id, the manager's action prefix, an optional title, and a second
		// PendingIntent that loads Podcast24290_playlist.json through the playlist manager. The
		// download-and-play context action gives it to the cache service as its autoplay intent,
		// with a fresh IdGenerator value as request code.
		Intent intent = new Intent("com.mivorio.dev381207.app648057.audio.action.PLAY",
		    null,
		    context,
		    AudioService.class);
		intent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", index);
		intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
        // Without a playlist the PLAYLIST_ID extra is left out, while the track index is still
        // sent.
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYLIST_MANAGER_PREFIX", Podcast24290_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.mivorio.dev381207.app648057.extra.TITLE", title);
		}
		Intent loadIntent = Podcast24290_PlaylistManager.buildLoadIntent(context, "Podcast24290_playlist.json");
		// The load intent gets a fresh request code from IdGenerator. With FLAG_IMMUTABLE alone, a matching
		// earlier PendingIntent would otherwise be reused and keep its old extras.
		PendingIntent pendingIntent = PendingIntent.getService(
		    context,
		    IdGenerator.nextId(),
		    loadIntent,
		    PendingIntent.FLAG_IMMUTABLE
		);
		intent.putExtra(
			"com.mivorio.dev381207.app648057.extra.PLAYLIST_LOAD_INTENT",
		    pendingIntent
		);
		// The caller's rc must be unique per request for the same reason: with FLAG_IMMUTABLE alone, an
		// existing matching PendingIntent is returned as it was and the new extras are dropped.
		pendingIntent = PendingIntent.getService(
		    context,
		    rc,
		    intent,
		    PendingIntent.FLAG_IMMUTABLE
		);
		return pendingIntent;
	}

	/**
	 * Builds the share text: title, then artist, album and formatted date in parentheses, then the
	 * URI, the whole passed through the listening_to string. For title T, artist A, no album or
	 * date and URI u, the inner text is T (A) u. With no title the inner text is the URI alone;
	 * with neither it is empty, and the result still carries the listening_to wording.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
					    if (hasAlbum) {
							title += ", " + album;
						}
					    if (hasYear) {
							// The year field is parsed as a date and shown in abbreviated form,
							// not as a plain year; a text the parser can't read is shown as written.
							Date date = DateParser.parse(year);
							title += ", " + (date != null ? DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : year);
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							Date date = DateParser.parse(year);
							title += ", " + (date != null ? DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : year);
						}
					} else if (hasYear) {
						Date date = DateParser.parse(year);
						title += (date != null ? DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : year);
					}
					title += ")";
				}
				// title is non-empty on this branch, so a space always separates it from the URI;
				// a null URI is appended as the text null by string concatenation.
				if (title.length() > 0) {
					title += " ";
				}
				nowPlaying = title + item.uri;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}

    /**
     * Check to see if we have the Write External Storage permission, requesting it otherwise.
     * @param itemIndex		The kind of request: 1 for set ringtone, 2 for set notification,
     * 						and 3 for set alarm. Also used as the permission request code.
     * @param ringtoneType	The playlist index of the track to use.
     */
    private void ensureStoragePermission(int itemIndex, int ringtoneType)
    {
        // The request is stored first so the rationale dialog's buttons and
        // onRequestPermissionsResult can find it. With the permission already granted, the
        // ringtone is set at once and the pending values are cleared; otherwise the work resumes
        // in onRequestPermissionsResult, which switches on the same 1 to 3 code.
        mPendingItemIndex = itemIndex;
        mPendingRingtoneType = ringtoneType;
        int permission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )) {
            // Show an explanation to the user first; the permission is requested if they agree.
                String prompt = getString(R.string.file_save_permission_request);
                showPermissionDialog(prompt,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                mPendingItemIndex = -1;
                                mPendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending kind, 1 to 3, which
                                // onRequestPermissionsResult maps back to a RingtoneManager type.
                                ActivityCompat.requestPermissions(
                                    Podcast24290.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    mPendingItemIndex
                                );
                                break;
                            default:
                                mPendingItemIndex = -1;
                                mPendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mPendingItemIndex = -1;
                        mPendingRingtoneType = -1;
                    }
                });
            } else {
            // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, itemIndex);
            }
        } else {
        // Proceed!
            switch (itemIndex) {
                case 1:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            mPendingItemIndex = -1;
            mPendingRingtoneType = -1;
        }
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis
        // as the MAX_AGE_MILLISECS extra; onCreate passes 0 when track info is being restored. The
        // outcome arrives as a broadcast handled by PlaylistManagerReceiver.
        Intent intent = new Intent(
            "com.mivorio.dev381207.app648057.Podcast24290.PlaylistManager.action.LOAD",
            null,
            this,
            Podcast24290_PlaylistManager.class);
        intent.putExtra(
            "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME",
            "Podcast24290_playlist.json"
        );
        intent.putExtra(
            "com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis
        );
        startService(intent);
    }

    /**
     * Shows the track info dialog for the given item on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // Task and pending item are cleared at once on the calling thread, so a state save from
        // here on no longer records a fetch in progress. The dialog changes are posted to the
        // handler so they run on the main thread whichever thread calls this; progress dialog 3 is
        // removed before info dialog 2 opens at the top.
        mTrackInfoTask = null;
        mPendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The track info listeners call these three around filling the fields: the fetch is
     * forgotten, the dialog starts at the top, and no item is pending any more.
     */
    void clearTrackInfo()
    {
        mTrackInfoTask = null;
    }

    void updateTrackInfoViews()
    {
        mTrackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog()
    {
        mPendingTrackItem = null;
    }

	/**
	 * Set the repeat mode for the player. Handles changing the mode in the current playlist,
	 * passing the value to the service if the service is bound, and saving the new value in
	 * Shared Preferences.
	 * @param repeatMode	The repeat mode to use.
	 * @param text			A String to be displayed in a toast. If null or empty, no toast
	 * 						will be issued.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text)
    {
		// The mode goes separately to the service and to the local playlist, since they can be
		// different objects, and is committed synchronously to preferences under REPEAT_MODE as
		// the enum name.
		if (mAudioService != null) {
			mAudioService.setRepeatMode(repeatMode);
		}
		if (mPlaylist != null) {
			mPlaylist.repeatMode = repeatMode;
		}
	// Save repeat mode in Shared Preferences
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev381207.app648057.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // The menu choices in onOptionsItemSelected pass null, so only the repeat button in
        // onClick shows a toast.
        if (text != null && text.length() > 0) {
        	if (text != null && text.length() > 0) {
				if (mToast == null) {
					mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (mToast != null) {
					mToast.setText(text);
					mToast.show();
				}
        	}
        }
	}

    /**
     * Fills the track info fields shown by the track info dialog.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info)
    {
        // With real stream info, the title gets the song title after two line separators (item
        // title T and song S give T, a blank line, S), and the stream block lists status, current
        // and unique listeners, peak, maximum and bitrate on five lines. Null or
        // StreamInfo.empty() keeps the plain title and an empty block. Artist, album and year are
        // cleared, so onPrepareDialog hides those sections.
        String shoutcastInfo;
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            mTrackInfoTitle = info.getSongTitle().length() > 0
                ? item.title + separator + separator + info.getSongTitle()
                : item.title;
            shoutcastInfo = new StringBuilder()
                .append(getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(separator)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(separator)
                .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            mTrackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        mTrackInfoShoutcast = shoutcastInfo;
        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = item.description;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves OK and Cancel, which is why the callbacks switch on which;
        // dismissing with back goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

	private boolean isFileCached(String fileName)
    {
        // Resolves the name through the cache service and checks the file on disk. False when the
        // service is gone or the name is null or empty; the service field is read once so it
        // cannot turn null between the check and the call.
        File file = null;
        AudioCacheService cacheService = mAudioCacheService;
		if (cacheService != null && fileName != null && fileName.length() > 0) {
        	file = new File(cacheService.getFilePath(fileName));
        }
		return file != null && file.exists();
	}

    /**
     * Returns true if the given URL differs from the last one that returned bad HTML.
     * @param url   The URL of the audio.
     * @return      True if we should refetch the URL. False, if not.
     */
    private boolean isNewBadHtml(String url)
    {
        // True for a non-null URL that differs from mLastBadHtml, including while mLastBadHtml is
        // still null; a null URL gives false.
        boolean needToRefetch = false;
        if (url != null) {
            if (!url.equals(mLastBadHtml)) {
                needToRefetch = true;
            }
        }
        return needToRefetch;
    }

	private void requestWriteSettingsPermission(final int itemIndex, final int ringtoneType)
    {
        // Keeps the request, then asks through a dialog before opening the system screen where the
        // user lets this package modify system settings. OK starts that screen for
        // REQUEST_WRITE_SETTINGS_PERMISSION; Cancel or back drops the request.
        mPendingItemIndex = itemIndex;
        mPendingRingtoneType = ringtoneType;
        String prompt = getString(R.string.write_settings_permission_request);
        showPermissionDialog(prompt,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            mPendingItemIndex = -1;
                            mPendingRingtoneType = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI names this application so the settings screen opens
                            // on its own entry.
                            intent.setData(Uri.parse("package:com.mivorio.dev381207.app648057"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                            break;
                        default:
                            mPendingItemIndex = -1;
                            mPendingRingtoneType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mPendingItemIndex = -1;
                    mPendingRingtoneType = -1;
                }
            });
    }

    /**
     * Hands the given playlist to the audio service, carrying over the current track and
     * playback state from the service's playlist when they belong together.
     */
    private void syncWithServicePlaylist(Playlist playlist)
    {
        // Nothing happens without a service or playlist. If the service holds a playlist that is
        // not the same as the given one, the method returns without handing anything over. When
        // servicePlaylist.sameAs(mPlaylist) holds, the index search is skipped; otherwise the
        // index is the service's own when it still points at the service's current item, else that
        // item located in the new playlist by item and then by URI.
        if (mAudioService != null && playlist != null) {
            Playlist servicePlaylist = mAudioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.sameAs(mPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(index), mAudioService.getCurrentItem()))
                    {
                        AudioItem currentItem = mAudioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index rejected by isValidIndex, such as -1, leaves the new playlist's own
                    // index; the playback state is copied either way.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = mAudioService.getPlaybackState();
            }
            // A service without a playlist skips the block above and receives the new one
            // directly.
            mAudioService.setPlaylist(playlist);
            mAudioService.playerType = 2;
        }
    }

	// UI functions
	// =========================================================================================
	/**
	 * Shows the given text in the track title view.
	 * @param text	The text to show.
	 */
	private void setStatusText(String text)
    {
		// The text is stored before display so it survives recreation even when the view is
		// missing; the view is looked up lazily because playTrack and onStop set mTrackTitleView
		// to null.
		mStatusText = text;
		if (mTrackTitleView == null) {
			mTrackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (mTrackTitleView != null) {
			mTrackTitleView.setText(text);
		}
	}

	private void playTrack ( int index )
	{
		// The local index moves even when nothing can be played. Playback needs an adapter item at
		// index and a service: the service then gets the playlist, is marked active and receives a
		// play intent for the index. When the cache service reports a download progress of 0 or
		// more for the URI, that value goes along as SEEK_TO.
		if (mPlaylist != null) {
			mPlaylist.setCurrentIndex(index);
		}
    // Start playing
        PlaylistAdapter adapter = (PlaylistAdapter)mRecyclerView.getAdapter();
		AudioItem item = null;
        if (adapter != null) {
        	item = adapter.getItem(index);
        }
		if (item != null && mAudioService != null) {
			mAudioService.setPlaylist(mPlaylist);
			mAudioService.playerType = 2;
			mAudioService.setActive(true);

			Intent playIntent = new Intent(mAudioService.getPlayAction(),
				null,
				this,
				mAudioService.getClass()
			);
			playIntent.putExtra("com.mivorio.dev381207.app648057.extra.TRACK_INDEX", index);
			if (mAudioCacheService != null) {
			    int seekTo = mAudioCacheService.getDownloadProgress(item.uri);
			    if (seekTo >= 0) {
					playIntent.putExtra("com.mivorio.dev381207.app648057.extra.SEEK_TO", seekTo);
			    }
			}
			startService(playIntent);
			// Dropped so the next setStatusText looks the view up again.
			mTrackTitleView = null;
		// Bind to the player service so that we can update the UI when
		// the player changes its status.
			if (!mServiceBound) {
				// The requested flag lets onStop unbind even if the connection has not arrived
				// yet, and keeps onStart from binding a second time.
				mServiceBindRequested = true;
				bindService(
					playIntent,
					mServiceConnection,
				    Context.BIND_AUTO_CREATE
				);
			}
		}
	}

	private void setAsRingtone(int index, int ringtoneType)
    {
		// Checks in order: mounted external storage, a playlist, a valid index with an item, not a
		// live stream, and for TYPE_RINGTONE a phone radio; each failure ends with a toast naming
		// the reason. The work itself runs in SetRingtoneService, which gets the item, the
		// playlist folder and the type.
		boolean mExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    	if (!mExternalStorageAvailable) {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    		return;
    	}
		if (mPlaylist != null) {
			AudioItem item = null;
			if (mPlaylist.isValidIndex(index)) {
				item = mPlaylist.getItem(index);
			}
			if (item != null) {
                if (item.type.isLiveStream()) {
				// A live stream cannot be set as a ringtone.
					Toast.makeText(this,
				        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
						Toast.LENGTH_LONG
					).show();
					return;
				}
				TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				// A device whose phone type is PHONE_TYPE_NONE, or with no TelephonyManager,
				// counts as having no handset; notification and alarm sounds are still allowed
				// there.
				boolean handsetPresent = (manager != null && manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
            	if (!handsetPresent && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG
					).show();
					return;
            	}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev381207.app648057.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
				intent.putExtra(
					"com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_TYPE",
				    ringtoneType
				);
				startService(intent);
			} else {
				Toast
				.makeText(
					this,
			        R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG
				)
				.show();
            }
		} else {
			Toast
			.makeText(
				this,
		        R.string.error_no_playlist,
				Toast.LENGTH_LONG
			)
			.show();
		}
	}

    /**
     * Returns the name of the indicated ringtone type as a String.
     * @param ringtoneType  The integer that indicates the ringtone type. Can be one of
     *                      RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
     *                      or RingtoneManager.TYPE_ALARM.
     * @return              A string with the ringtone name.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        // Any value other than the three RingtoneManager types throws IllegalArgumentException;
        // the callers in this class pass one of those three constants.
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

	// Support functions
	// =========================================================================================
	//
	private static String getAnalyticsEventName()
    {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Start the playlist manager to expand the playlist embedded in the application.
	 */
	private void expandPlaylist()
    {
	    // Asks the manager service to expand the playlist from the four resource arrays of track
	    // files, titles, descriptions and types. The shell with id, modes and detail activity is
	    // placed with setSharedPlaylist before the service starts, and the PLAYLIST_EXPANDED
	    // handler reads the result from the same slot. The refresh animation runs until that
	    // broadcast or an expand error arrives.
	    Intent intent = new Intent(
	        "com.mivorio.dev381207.app648057.Podcast24290.PlaylistManager.action.EXPAND",
			null,
	        getApplicationContext(),
	        Podcast24290_PlaylistManager.class
		);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same id string is given to the playlist that onCreate builds directly.
        builder.id = "Podcast24290/podcast_playlist_648057_381207_24290";
        builder.origin = Playlist.PlaylistOrigin.MANUAL;
        builder.shuffleMode = getShuffleMode();
        // Repeat starts OFF, while shuffle comes from getShuffleMode, so the current playlist's
        // choice carries over into the expanded one.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev381207.app648057.Podcast24290_Episode";
        Podcast24290_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra(
            "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast24290_track_files
        );
        intent.putExtra(
            "com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast24290_track_titles
        );
        intent.putExtra(
            "com.mivorio.dev381207.app648057.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast24290_track_descriptions
        );
        intent.putExtra(
            "com.mivorio.dev381207.app648057.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast24290_track_types
        );
        intent.putExtra(
            "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME",
            "Podcast24290_playlist.json"
        );
	// Mark this playlist to be saved after the playlist manager expands it.
		intent.putExtra(
			"com.mivorio.dev381207.app648057.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		    true
		);
        startService(intent);
        startRefreshAnimation();
	}

 	/**
 	 * Creates or updates the list adapter, restores the list position and starts any
 	 * pending playback.
 	 */
 	private void refreshAdapter() {
        // Without a recycler view nothing happens. The first call builds the adapter with this
        // activity as its three listeners, the playlist, the cache service and the row layout;
        // later calls swap in the playlist and, when bound, the cache service on the existing
        // adapter.
        if (mRecyclerView == null) {
            return;
        }
        if (mRecyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                this,
                this,
                this,
                mPlaylist,
                mAudioCacheService,
                R.layout.podcast_list_row_podcast24290);
            mRecyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(mPlaylist);
                if (mAudioCacheService != null) {
                    adapter.setCacheSnapshot(mAudioCacheService);
                }
            }
        }
        // Scrolls to the row savePlaylistState stored under listIndex in this activity's
        // preferences, or row 0 when none was saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(index);
            }
        }
        // Pending playback starts only when the service is stopped, or paused on another playlist,
        // so a paused track of this playlist is not restarted; the requests are cleared either way
        // so they are used at most once.
        if (mPlaylist != null && mAudioService != null) {
            if (mAutoPlayTrack >= 0) {
                boolean isSamePlaylist = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                if (mAudioService.isStopped() || (mAudioService.isPaused() && !isSamePlaylist)) {
                    playTrack(mAutoPlayTrack);
                }
                mAutoPlayTrack = -1;
                mPlayOnLoad = false;
            } else if (mPlayOnLoad) {
                boolean isSamePlaylist = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                if (mAudioService.isStopped() || (mAudioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                mPlayOnLoad = false;
            }
        }
 	}

    /**
     * Returns the shuffle mode used for the playlist.
     * @return The current shuffle mode for the playlist.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Falls back in order: the playlist's mode, then the service's mode, then SEQUENTIAL when
        // neither exists. While a playlist is present the service is not consulted.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (mPlaylist != null) {
                return mPlaylist.shuffleMode;
            }
            if (mAudioService != null) {
                return mAudioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Returns the repeat mode used for the playlist.
     * @return The current repeat mode for the playlist.
     */
    private static Playlist.RepeatMode getRepeatMode()
    {
        // Gives OFF regardless of state; the manager receiver applies it to loaded and expanded
        // playlists, so a reload starts with repeat off.
        return Playlist.RepeatMode.OFF;
    }

    private void savePlaylistState()
    {
        // Stores the first fully visible row as listIndex, using 0 when
        // findFirstCompletelyVisibleItemPosition returns -1 (no row fully visible, as with an
        // empty list), plus the playlist's playback state name and current index. Nothing is
        // written before the layout manager exists.
        int currentIndex = -1;
        if (mLayoutManager != null) {
            currentIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1) {
                currentIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
					editor.putInt("listIndex", currentIndex);
                // Save the playback state and current track in the preferences.
				    if (mPlaylist != null) {
                        editor.putString(PLAYER_STATE, mPlaylist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, mPlaylist.getCurrentIndex());
				    }
                    editor.commit();
                }
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        // When time_current is not in the layout the text is dropped.
        if (mCurrentTimeView == null) {
            mCurrentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (mCurrentTimeView != null) {
            mCurrentTimeView.setText(text);
        }
    }

    private boolean isPlaylistPlaying()
    {
        // True only when service and playlist both exist and the service's playlist is the same as
        // ours; prev, next and the audio receiver depend on it.
        return (mAudioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist()));
    }

    /**
     * Is app still allowed to modify system settings?
     * On API 23 and higher this calls Settings.System.canWrite(), otherwise it returns true.
     * @return	A boolean flag indicating whether we can continue, true if we are allowed to continue,
     *			false if not.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void startRefreshAnimation()
    {
        // The refresh item's action view is expanded while a refresh runs and collapsed by
        // stopRefreshAnimation. Before onCreateOptionsMenu has found the item, only the flag is
        // set and the animation starts there.
        if (mRefreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(mRefreshMenuItem);
            mRefreshAnimating = false;
        } else {
        // The menu item is not ready yet, so start the animation once it is
            mRefreshAnimating = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (mRefreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(mRefreshMenuItem);
        }
        mRefreshAnimating = false;
    }

    private void startCacheSync()
    {
        // A new task is made on every call and the earlier one is cancelled; the latest is kept
        // for onStop to cancel. execute() runs tasks one after another on the default AsyncTask
        // executor, so overlapping syncs do not run at the same time.
        if (mCacheSyncTask != null) {
            mCacheSyncTask.cancel(true);
        }
        mCacheSyncTask = new CacheSyncTask();
        if (mCacheSyncTask != null) {
            mCacheSyncTask.execute();
        }
    }

    private void savePlaylist()
    {
        Intent intent = new Intent(
            "com.mivorio.dev381207.app648057.Podcast24290.PlaylistManager.action.SAVE",
            null,
            this,
            Podcast24290_PlaylistManager.class);
        intent.putExtra(
            "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME",
            "Podcast24290_playlist.json"
        );
        // The SAVE intent carries only the file name, so mPlaylist is placed in the manager's
        // shared slot before the request starts.
        Podcast24290_PlaylistManager.setSharedPlaylist(mPlaylist);
        startService(intent);
    }

// Event handlers
// =================================================================================================
//
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The grant is read back through canWriteSettings instead of resultCode. When granted and
        // a request is pending, it continues to the storage permission check, which may set the
        // ringtone or ask for more; when refused, the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
        // Check to see if we got the permission, and if we did, try the operation again,
        // otherwise, clear the pending request information.
            if (canWriteSettings()) {
                if (mPendingItemIndex != -1 && mPendingRingtoneType != -1) {
                    ensureStoragePermission(mPendingItemIndex, mPendingRingtoneType);
                }
            } else {
                mPendingItemIndex = -1;
                mPendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

	/**
	 * Handle the button clicks
	 */
	@Override
	public void onClick(View view)
    {
		// Play hands the playlist to the service and starts its current index (0 without a
		// playlist); pause and stop go to the service whatever it plays. Previous and next go to
		// the service only while it plays this playlist; otherwise they move the local cursor and
		// redraw the list.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (mAudioService != null) {
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.playerType = 2;
					Intent playIntent = new Intent(mAudioService.getPlayAction(),
						null,
						this,
						mAudioService.getClass()
					);
					playIntent.putExtra(
						"com.mivorio.dev381207.app648057.extra.TRACK_INDEX",
						(mPlaylist != null ? mPlaylist.getCurrentIndex() : 0)
					);
					playIntent.putExtra(
						"com.mivorio.dev381207.app648057.extra.PLAYER_TYPE",
					    2
					);
					startService(playIntent);
	                getAnalyticsEventName();
	                getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (mAudioService != null) {
					startService(new Intent(mAudioService.getPauseAction(),
				        null,
						this,
						mAudioService.getClass()
					));
				}
			} else if (id == R.id.stop) {
				if (mAudioService != null) {
					startService(new Intent(mAudioService.getStopAction(),
				        null,
						this,
				        mAudioService.getClass()
					));
				}
			} else if (id == R.id.prev) {
				if (isPlaylistPlaying()) {
					startService(new Intent(mAudioService.getPreviousAction(),
				        null,
						this,
				        mAudioService.getClass()
					));
				} else if (mPlaylist != null) {
					mPlaylist.previous();
	                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
				} else {
					Toast
					.makeText(
						this,
				        R.string.error_no_playlist,
						Toast.LENGTH_LONG
					)
					.show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(mAudioService.getNextAction(),
			            null,
						this,
					    mAudioService.getClass()
					));
				} else if (mPlaylist != null) {
					mPlaylist.next(Playlist.AdvanceMode.MANUAL);
	                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
				} else {
					Toast
					.makeText(
						this,
				        R.string.error_no_playlist,
						Toast.LENGTH_LONG
					)
					.show();
				}
			} else if (id == R.id.indicator_shuffle) {
                // Shuffle switches the local playlist between SEQUENTIAL and SHUFFLE; the service
                // is not told here.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    if (mPlaylist != null) {
                        mPlaylist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    }
                    Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
                } else {
                    if (mPlaylist != null) {
                        mPlaylist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    }
                    Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
                }
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast per step;
				// without a playlist the cycle starts from OFF.
				Playlist.RepeatMode repeatMode = mPlaylist != null ? mPlaylist.repeatMode : Playlist.RepeatMode.OFF;
				switch(repeatMode) {
		        	case OFF:
		        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
		        }
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
    {
    	// Entries from onCreateItemContextMenu carry the action as group id and the playlist
    	// position as item id. An id of -1 and unknown groups go to the base class.
    	boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            handled = true;
			int groupId = item.getGroupId();
			switch (groupId) {
				case 1:
                    // Groups 1 to 3 first make sure the app may write system settings, then check
                    // storage; the group goes in as the request kind and the position as the
                    // track.
                    if (mSetRingtonePermitted) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(groupId, index);
                        } else {
                            requestWriteSettingsPermission(groupId, index);
                        }
                    }
					break;
				case 2:
                    if (mSetNotificationPermitted) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(groupId, index);
                        } else {
                            requestWriteSettingsPermission(groupId, index);
                        }
                    }
					break;
				case 3:
                    if (mSetAlarmPermitted) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(groupId, index);
                        } else {
                            requestWriteSettingsPermission(groupId, index);
                        }
                    }
					break;
                case 4:
                    if (mShareEnabled) {
                        // Sharing sends the item's now-playing text as plain text through
                        // ACTION_SEND; a missing playlist or item gives an error toast instead.
                        Intent sendIntent = null;
                        int errorId = 0;
                        if (mPlaylist != null) {
                            AudioItem audioItem = mPlaylist.getItem(index);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(
                                        R.string.listening_to,
                                        ActivityIdResolver.getActivityName(this, mActivityId)
                                    );
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                errorId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorId = R.string.error_no_playlist;
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        } else {
                            Toast.makeText(
                                this,
                                errorId,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    break;
                case 6:
                // Track info
                    if (mPlaylist != null) {
                        // Track info only records the item and shows progress dialog 3;
                        // onPrepareDialog for that dialog starts the fetch that ends in
                        // showTrackInfo.
                        AudioItem audioItem = mPlaylist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            mPendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                // Download and play
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Download and play applies to remote, non-live items. A fresh
                            // IdGenerator value keeps the play PendingIntent apart from earlier
                            // ones. With the cache service bound it is called directly; otherwise
                            // a DOWNLOAD intent carries the URI, the autoplay flag and the play
                            // intent to the service.
                            int id = IdGenerator.nextId();
                            PendingIntent intent = createPlayIntent(this, mPlaylist, index, audioItem.title, id);
                            if (intent != null) {
                                if (mAudioCacheService != null) {
                                    mAudioCacheService.startDownload(audioItem.uri, false, true, intent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                        "com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", intent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                    }
                    break;
                case 12:
                // Download only
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Download only takes the same two routes with autoplay off and no
                            // play intent.
                            if (mAudioCacheService != null) {
                                mAudioCacheService.download(audioItem.uri, false);
                            } else {
                                Intent downloadIntent = new Intent(
                                    "com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                // Cancel download
                    if (mPlaylist != null && mAudioCacheService != null) {
                        AudioItem audioItem = mPlaylist.getItem(index);
                        if (audioItem != null) {
                            mAudioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Stream and play both go to playTrack, which adds any stored progress from the
                // cache as the seek position.
                case 14:
                case 15:
                // Stream or play
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
					break;
                case 16:
                // Pause
                    if (mAudioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(index)) {
 						mAudioService.playerType = 2;
						mAudioService.setActive(true);
                        startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
					}
					break;
                case 17:
                // Stop
                    if (mAudioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(index)) {
 						mAudioService.playerType = 2;
						mAudioService.setActive(true);
                        startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
					}
					break;
                case 18:
                // Rewind
                    if (mAudioService != null && mPlaylist != null) {
                        // For the current track the service seeks to 0 and the stored progress for
                        // the URI is reset; for another row only the stored progress is reset,
                        // which needs the cache service. The list redraws when either happened.
                        boolean reload = false;
                        if (mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(index)) {
                            mAudioService.playerType = 2;
                            mAudioService.setActive(true);
                            mAudioService.seekTo(0);
                            if (mAudioCacheService != null) {
                                mAudioCacheService.setProgress2(mPlaylist.getUri(index), 0);
                            }
                            reload = true;
                        } else if (mAudioCacheService != null) {
                            mAudioCacheService.setProgress2(mPlaylist.getUri(index), 0);
                            reload = true;
					    }
                        if (reload) {
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
					break;
				case 19:
				// Delete from cache
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(index);
                        if (audioItem != null) {
                            // With the cache service bound the file is deleted directly; otherwise
                            // a DELETE intent asks the service. A DELETED broadcast then shows the
                            // toast.
                            if (mAudioCacheService != null) {
                                mAudioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                    "com.mivorio.dev381207.app648057.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
					break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
        	handled = super.onContextItemSelected(item);
        }
		return handled;
    }

	/**
	 * Handle activity creation
	 * @param savedInstanceState
	 */
	@Override
    public void onCreate ( Bundle savedInstanceState )
    {
	    // The recycler view and layout manager are set up before any path that calls
	    // refreshAdapter, and saved state is read before choosing how to load, because restored
	    // track info forces a fresh load.
	    super.onCreate( savedInstanceState);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast24290_activity_title);
        // Initialize recycler view
        // ------------------------------
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Resolved only while still -1, so a value set earlier is kept.
        if (mActivityId == -1) {
            mActivityId = ActivityIdResolver.resolve(this);
        }

        boolean restoredTrackInfo = false;
        if (savedInstanceState != null) {
            // Keys here match those written in onSaveInstanceState, including LastBad7Html and
            // GettingTrackInfo; a saved pending item counts as restored track info.
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredTrackInfo = mShowingTrackInfo;
            mLastBadHtml = savedInstanceState.getString("LastBad7Html");
            mPendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (mPendingTrackItem != null) {
                restoredTrackInfo = true;
            }
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null) {
                setStatusText(mStatusText);
            }
            mRefreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Launch extras are read only on first creation, so a recreated activity does not start
        // the auto-play track again.
        if (intent != null && savedInstanceState == null) {
            mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        mPlayOnLoad = false;
        // While the manager is idle, an expandable playlist is loaded from its saved file and a
        // fixed one is built at once from the resource arrays and shown. While it is busy no
        // second request goes out; the flags are set on first creation and the refresh animation
        // resumes if an expand is running.
        if (!Podcast24290_PlaylistManager.isLoadingOrExpanding(this)) {
            mPlaylistExpandable = Playlist.isExpandable(this, R.array.Podcast24290_track_types, R.array.Podcast24290_track_files);
            if (mPlaylistExpandable) {
                mNeedRefreshAction = true;
                // One day: 86400 × 1000 = 86,400,000 ms, computed in long; restored track info
                // lowers it to 0.
                long maxAgeMillies = (long)86400 * (long)1000;
                if (mShowingTrackInfo || restoredTrackInfo) {
                // Force the manager to reload by not allowing any cached copy.
                    maxAgeMillies = 0;
                }
                loadPlaylist(maxAgeMillies);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast24290/podcast_playlist_648057_381207_24290";
                builder = builder.addTracks(
                    this,
                    R.array.Podcast24290_track_files,
                    R.array.Podcast24290_track_titles,
                    R.array.Podcast24290_track_descriptions,
                    R.array.Podcast24290_track_types);
                builder.origin = Playlist.PlaylistOrigin.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.mivorio.dev381207.app648057.Podcast24290_Episode";
                mPlaylist = builder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                mPlaylistExpandable = Playlist.isExpandable(this, R.array.Podcast24290_track_types, R.array.Podcast24290_track_files);
                mNeedRefreshAction = mPlaylistExpandable;
            }
            if (Podcast24290_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // Get screen orientation at startup
        WindowManager windowManager =  (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display  = windowManager.getDefaultDisplay();
        if (null != display) {
            mDisplayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs: 2 is the track info dialog inflated from audio_track_info, 3 the
        // indeterminate progress during a fetch. Activity creates each once and calls
        // onPrepareDialog on every show; removeDialog(3) discards the progress dialog so the next
        // request builds a new one.
        Dialog dialog = null;
        switch (id)
        {
            case 2:
                mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(mTrackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Closing by OK or cancel clears the flag, so onPrepareDialog
                                // stops filling the dialog and onCreate no longer treats it as
                                // open.
                                mShowingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                mShowingTrackInfo = false;
                            }
                        })
                    .create();
                break;
            case 3:
            // Progress dialog shown while the track info is retrieved.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops a running fetch and forgets the
                        // pending item; with no task running it just closes.
                        if (mTrackInfoTask != null) {
                            // Cancel task
                            mTrackInfoTask.cancel(true);
                            mTrackInfoTask = null;
                            mPendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // mRefreshMenuItem is captured only when the refresh action is needed, and a refresh
        // requested before the menu existed starts now; the last step goes to the base class's
        // three-argument form with the inflater.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (mShareMenuVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (mNeedRefreshAction) {
            mRefreshMenuItem = menu.findItem(R.id.refresh);
            if (mRefreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            mRefreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Loads the banner into the same layout once the base class signals a delayed ad load.
        super.onDelayedAdLoad();

        // Show ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

	@Override
	protected void onDestroy ()
    {
        // A running fetch is cancelled so its result cannot come back to a destroyed activity; the
        // service reference is dropped before the base call.
        if (mTrackInfoTask != null) {
            mTrackInfoTask.cancel(true);
            mTrackInfoTask = null;
        }
        mPendingTrackItem = null;
		mAudioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
		// Cases that build an intent leave handled false; the intent starts after the switch and
		// then counts as handled. Items left unhandled go to the base class.
		Intent intent = null;
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			case R.id.stop: {
				if (mAudioService != null) {
					startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
				}
			}
			handled = true;
			break;
			case R.id.refresh:
                // The list position is saved before the expand, so refreshAdapter scrolls back to
                // it when PLAYLIST_EXPANDED arrives.
                savePlaylistState();
				expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
			handled = true;
			break;
			case R.id.goto_current_track: {
                // The episode screen opens for the current track only while the service plays this
                // playlist with a current index; the playlist is placed in the manager's shared
                // slot for it.
                boolean current = false;
                int index = -1;
                if (mPlaylist != null && mAudioService != null) {
	                current = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
	                index = mPlaylist.getCurrentIndex();
                }
                boolean scroll = current && index != -1;
                if (scroll) {
					intent = new Intent(this, Podcast24290_Episode.class);
	                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", index);
				    Podcast24290_PlaylistManager.setSharedPlaylist(mPlaylist);
				} else {
					Toast
					.makeText(
						this,
			            R.string.no_current_track,
						Toast.LENGTH_LONG
					)
					.show();
					handled = true;
				}
				break;
			}
            case R.id.repeat_mode_off: {
                // Repeat items change the mode without a toast; without a playlist they fall
                // through to the base class.
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on: {
                // Shuffle items change only the local playlist and are not marked handled, so the
                // base class also receives them.
                if (mPlaylist != null) {
                    mPlaylist.shuffleMode = item.getItemId() == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                }
                break;
            }
            case R.id.share: {
                // With a current track in the service, the text is its now-playing text unless
                // that is the no_track placeholder, followed by the track URI. Otherwise the local
                // current item is used, and as a last resort the activity name wrapped by
                // listening_to.
                String nowPlaying = "";
                if (mAudioService != null && mAudioService.hasCurrentTrack()) {
                    String trackTitle = mAudioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = mAudioService.getCurrentItem();
                    if (currentItem != null) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(mPlaylist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(
                        R.string.listening_to,
                        ActivityIdResolver.getActivityName(this, mActivityId)
                    );
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            default:
                break;
		}
		if (intent != null) {
			startActivity(intent);
			handled = true;
		}
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
	}

    /**
     * Event handler for the pausing of the activity
     */
	@Override
	protected void onPause() {
		super.onPause();
        // List position and playback state are saved on each pause, so refreshAdapter can restore
        // the position later.
        savePlaylistState();
		mRetainingConfig = false;
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Dialog 2 is filled from the stored fields, with each of its five sections hidden when
        // its text is empty. Dialog 3 starts the fetch for mPendingTrackItem: stream metadata for
        // live streams, embedded tags for assets, remote metadata otherwise.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (mShowingTrackInfo) {
                if (mTrackInfoView != null) {
                    TextView titleView = (TextView)mTrackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title falls back to track_has_no_title.
                        if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
                            titleView.setText(mTrackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = mTrackInfoView.findViewById(R.id.artist_heading);
                    View line = mTrackInfoView.findViewById(R.id.artist_line);
                    TextView infoText = (TextView)mTrackInfoView.findViewById(R.id.artist_text);
                    if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(mTrackInfoArtist);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                    heading = mTrackInfoView.findViewById(R.id.album_heading);
                    line = mTrackInfoView.findViewById(R.id.album_line);
                    infoText = (TextView)mTrackInfoView.findViewById(R.id.album_text);
                    if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(mTrackInfoAlbum);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                    heading = mTrackInfoView.findViewById(R.id.year_heading);
                    line = mTrackInfoView.findViewById(R.id.year_line);
                    infoText = (TextView)mTrackInfoView.findViewById(R.id.year_text);
                    if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(mTrackInfoYear);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                    heading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                    line = mTrackInfoView.findViewById(R.id.shoutcast_line);
                    infoText = (TextView)mTrackInfoView.findViewById(R.id.shoutcast_text);
                    if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(mTrackInfoShoutcast);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                    heading = mTrackInfoView.findViewById(R.id.description_heading);
                    line = mTrackInfoView.findViewById(R.id.description_line);
                    infoText = (TextView)mTrackInfoView.findViewById(R.id.description_text);
                    if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoText != null) {
                            infoText.setText(mTrackInfoDescription);
                            infoText.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after layout, when the text has a
                            // height to scroll through.
                            final ScrollView scrollView = (ScrollView)mTrackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, mTrackInfoScrollY);
                                    }
                                };
                                scrollView.post(runnable);
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = mPendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is queried only when its URL differs from mLastBadHtml;
                    // otherwise the dialog opens with empty stream info.
                    if (isNewBadHtml(item.uri)) {
                        // Keep the item we are getting the metadata for, so that we can return
                        // to this state if the activity is recreated.
                        mPendingTrackItem = item;
                        MetadataTask task = new MetadataTask(new Podcast24290StreamInfoListener(this, item));
                        mTrackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // No new HTML, so show the track info.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                // Keep the item we are getting the metadata for, so that we can return
                // to this state if the activity is recreated.
                    mPendingTrackItem = item;
                    TrackInfoListener listener = new Podcast24290TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        mTrackInfoTask = task;
                    // Read the metadata embedded in the asset file.
                        try {
                            String file = item.uri;
                            String folder = mPlaylist != null ? mPlaylist.folder : null;
                            // A playlist folder is put in front of the asset path, so folder f and
                            // file e.mp3 give f/e.mp3. An IOException from openFd shows the dialog
                            // with empty info instead.
                            if (folder != null && !"".equals(folder)) {
                                file = folder + "/" + file;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(file);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch(IOException e) {
                            e.printStackTrace();
                            mTrackInfoTask = null;
                            mPendingTrackItem = null;
                            if (handler != null) {
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                };
                                handler.post(runnable);
                            }
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        mTrackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
            // Nothing to look up, so close the progress dialog
                if (handler != null) {
                    // With nothing to look up, the progress dialog is removed by a posted
                    // runnable, after the current show finishes.
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    };
                    handler.post(runnable);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // goto_current_track is visible only when the service plays this playlist and a current
        // index exists, the same test its menu handler uses.
        boolean playlistPlaying = false;
        int currentIndex = -1;
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean value = false;
            if (mPlaylist != null && mAudioService != null) {
                playlistPlaying = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                currentIndex = mPlaylist.getCurrentIndex();
                value = playlistPlaying && (currentIndex != -1);
            }
            item.setVisible(value);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the pending kind 1 to 3, and mPendingRingtoneType holds the playlist
        // position. An empty grantResults, as after a cancelled prompt, counts as refusal; the
        // pending request is cleared whatever the code.
        switch (requestCode) {
            case 1: {
            // If request is cancelled, the arrays will be empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted, so proceed.
                    setAsRingtone(mPendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        mPendingItemIndex = -1;
        mPendingRingtoneType = -1;
    }

    @Override
    protected void onRestart()
    {
        // On return from the background an expandable playlist is refreshed: EXPANDED status
        // expands again, SAVED loads with a one-day maximum age, and other statuses leave it
        // alone.
        super.onRestart();
        if (mPlaylistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24290_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillies = (long)86400 * (long)1000;
                loadPlaylist(maxAgeMillies);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        mRetainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	// Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // GettingTrackInfo is written only while a fetch is pending, so onCreate reads null
        // otherwise. The scroll offset is read from the live view only while the dialog shows;
        // without it onCreate falls back to 0.
        if (mPendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", mPendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", mLastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
		if (mShowingTrackInfo) {
            if (mTrackInfoView != null) {
                View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    mTrackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
                }
            }
		}
        savedInstanceState.putString("TrackInfoTitle", mTrackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", mTrackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", mTrackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", mTrackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", mRefreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);
        savedInstanceState.putString("StatusText", mStatusText);
	}

	/**
	 * Binds to the audio and audio cache services and registers the broadcast receivers.
	 */
	@Override
	protected void onStart ()
    {
		super.onStart();
        // Binding is guarded by the bound and requested flags, so a start while a bind is still
        // pending does not bind again. The cache service is started as well as bound, which keeps
        // it running after onStop unbinds; when already bound, its files are selected again
        // instead.
        mStreamMode = PodcastPreferences.getDefaultPlayMode(this);
    	if (!mServiceBound && !mServiceBindRequested) {
            mServiceBindRequested = true;
            Intent intent = new Intent(
                "com.mivorio.dev381207.app648057.audio.action.START",
                null,
                this,
                AudioService.class);
            intent.putExtra("com.mivorio.dev381207.app648057.extra.PLAYER_TYPE", 2);
            bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    	}
        if (!mCacheServiceBound && !mCacheServiceBindRequested) {
		    mCacheServiceBindRequested = true;
	        Intent intent = new Intent(
	            "com.mivorio.dev381207.app648057.AudioCache.action.START",
	            null,
	            getApplicationContext(),
	            AudioCacheService.class);
			startService(intent);
			bindService(
				intent,
			    mAudioCacheServiceConnection,
			    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT
			);
        } else if (mCacheServiceBound && mAudioCacheService != null) {
	    	mAudioCacheService.selectFile("audio_cache.dat");
	    	mAudioCacheService.mergeFile("Podcast24290_cache.dat");
        }
		// Each receiver is registered only while its field is null; onStop unregisters it and sets
		// it back to null, pairing one registration with one onStop.
		if (mAudioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mAudioCacheReceiver = new AudioCacheServiceReceiver();
			if (mAudioCacheReceiver != null) {
				mLocalBroadcastManager.registerReceiver(mAudioCacheReceiver, filter);
			}
		}
		if (mAudioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev381207.app648057.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mAudioServiceReceiver = new AudioServiceReceiver();
			if (mAudioServiceReceiver != null) {
				mLocalBroadcastManager.registerReceiver(mAudioServiceReceiver, filter);
			}
		}
        if (mSetRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev381207.app648057.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev381207.app648057.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                mLocalBroadcastManager.registerReceiver(mSetRingtoneReceiver, filter);
            }
        }
        if (mPlaylistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev381207.app648057.Podcast24290.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev381207.app648057.Podcast24290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev381207.app648057.Podcast24290.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev381207.app648057.Podcast24290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev381207.app648057.Podcast24290.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                mLocalBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
            }
        }
	}

	@Override
	protected void onStop()
    {
		super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding, and
        // the sync task is cancelled before the services are released.
        if (mPlaylistExpandable && !Podcast24290_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (mCacheSyncTask != null) {
            mCacheSyncTask.cancel(true);
            mCacheSyncTask = null;
        }
		if (mServiceBound || mServiceBindRequested) {
			unbindService(mServiceConnection);
			mServiceBound = false;
			mServiceBindRequested = false;
		}

        // The adapter lets go of the cache service before it is unbound; saveCache receives the
        // service field, which is null when the service never connected.
        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSnapshot(null);
        }
        AudioCacheService.saveCache(this, mAudioCacheService);
		// Unbinding also covers a bind that was requested but has not connected yet.
		if (mCacheServiceBound || mCacheServiceBindRequested) {
			unbindService(mAudioCacheServiceConnection);
			mCacheServiceBound = false;
			mCacheServiceBindRequested = false;
	        mAudioCacheService = null;
		}
		if (mAudioCacheReceiver != null) {
			mLocalBroadcastManager.unregisterReceiver(
				mAudioCacheReceiver
			);
			mAudioCacheReceiver = null;
		}
        if (mAudioServiceReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(
                mAudioServiceReceiver
            );
            mAudioServiceReceiver = null;
        }
		if (mSetRingtoneReceiver != null) {
			mLocalBroadcastManager.unregisterReceiver(
				mSetRingtoneReceiver
			);
			mSetRingtoneReceiver = null;
		}
        if (mPlaylistManagerReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(
                mPlaylistManagerReceiver
            );
            mPlaylistManagerReceiver = null;
        }
		// Cached views are dropped so the next updates look them up again.
		mTrackTitleView = null;
		mSeekBar = null;
        stopRefreshAnimation();
	}

    @Override
    protected void onToolbarSwatchReady(final int primaryColor, int secondaryColor)
    {
        // A color of -1 leaves the stored toolbar color unchanged.
        if (primaryColor != -1) {
            mToolbarColor = primaryColor;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
    //
    // MivorioActivity support
    // ================================================================================================

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast24290_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }


	@Override
    protected boolean getHandleCustomWindowColor()
    {
		return false;
	}

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
    protected boolean isDetailActivity()
    {
		return false;
	}

    @Override
    protected boolean isParentReachable()
    {
        return parentHelper.isReachable(this, "material");
    }

	@Override
    protected boolean isToolbarEnabled()
    {
		return true;
	}

	@Override
	protected void setContentView()
    {
	    // audio_main must contain the recycler view, which onCreate uses without a null check; the
	    // other views looked up in this class are null-checked.
	    setContentView(R.layout.audio_main);
	}

    @Override
    public final void onEpisodeClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored. The playlist goes
        // into the manager's shared slot, FLAG_ACTIVITY_CLEAR_TOP clears anything above an
        // existing episode screen, and AdLoader.showInterstitial receives an ActivityLauncher for
        // the intent.
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast24290_Episode.class);
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast24290_PlaylistManager.setSharedPlaylist(mPlaylist);
	    AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids added here are the ones onContextItemSelected dispatches on, with the position
        // as item id. Without the cache service only track info and share are offered. Remote,
        // uncached, non-local items get download and stream choices; other items get play, pause,
        // stop, rewind and delete choices.
        if (mPlaylist != null && mPlaylist.isValidIndex(position)) {
            AudioItem item = mPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (mAudioCacheService != null ) {
                boolean sameService = false;
                if (item != null && item.isRemote() && !item.isLocalFile() && !mAudioCacheService.isCached(item.uri)) {
                    if (mDownloadMenuEnabled) {
                        String fileName = item.uri;
                        boolean add = false;
                        if (mAudioCacheService != null) {
                            // Download choices appear unless the item is queued, downloading,
                            // downloaded or playing; a NONE state adds both entries, while
                            // STREAMING adds only the plain download.
                            CacheItem.CacheState state = mAudioCacheService.getStatus(fileName);
                            add = state != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        }
                        if (add) {
                            if (mAudioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String fileName = item.uri;
                    boolean downloading = false;
                    if (mAudioCacheService != null) {
                        downloading = mAudioCacheService.getStatus(fileName) == CacheItem.CacheState.DOWNLOADING;
                    }
                    if (downloading) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    String uri = item.uri;
                    // Stream is offered unless the item is streaming, downloading, downloaded or
                    // playing.
                    boolean canStream = false;
                    if (mAudioCacheService != null) {
                        CacheItem.CacheState state = mAudioCacheService.getStatus(uri);
                        canStream = state != CacheItem.CacheState.STREAMING
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING;
                    }
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    if (mAudioService != null) {
                        sameService = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                    }
                    if (sameService) {
                        sameService = mPlaylist.isCurrentIndex(position);
                    }
                    // Pause, stop and rewind need the service to play this playlist with this row
                    // current; otherwise rewind still appears when the cache holds progress above
                    // 0 for the URI.
                    if (sameService && mAudioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (sameService && (
                        mAudioService.isPlaying()
                        || mAudioService.isPaused()
                    )) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (mAudioService != null && mAudioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (mAudioCacheService.getDownloadProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (mAudioService != null) {
                        sameService = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                    }
                    if (sameService) {
                        sameService = mPlaylist.isCurrentIndex(position);
                    }
                    // For local or cached items the playlist's own playback state decides: play
                    // unless this row is playing, pause while playing or preparing, stop unless
                    // stopped.
                    AudioService.PlaybackState state = mPlaylist.playbackState;
                    if (!sameService || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (sameService) {
                        if (
                            state == AudioService.PlaybackState.Playing
                            || state == AudioService.PlaybackState.Preparing
                        ) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (mAudioService != null && mAudioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (mAudioCacheService.getDownloadProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    if (item != null && mAudioCacheService.isCached(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Track info is added for each valid row, and share when enabled.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            if (mShareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

// Cache synchronization
// =================================================================================================
//
    /**
     * Brings the cache entries of the playlist's tracks in line with the files on the device
     * and with the state of the audio service.
     */
    final class CacheSyncTask extends AsyncTask
    {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Runs on a background thread and copies the playlist and both services into locals
            // once. Returns Boolean true when it changed a cache entry, which onPostExecute uses
            // to redraw; with no playlist or cache service it returns false, and the loops stop
            // early once cancelled.
            Playlist playlist = mPlaylist;
            AudioCacheService cacheService = mAudioCacheService;
            AudioService audioService = mAudioService;
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean networkAvailable = StorageUtils.isDownloadAllowed();
                // With the audio service known, cached flags are checked against disk, queued
                // items are started when downloads are allowed, stale playing or streaming marks
                // become STOPPED, and the current track mirrors the service.
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (cacheService.isInMap(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                // A cached entry whose file is gone, or whose storage is
                                // unavailable, loses its cached flag; a DOWNLOADED entry becomes
                                // cached when its file exists and is reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && isFileCached(cacheItem.fileName))) {
                                        cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isFileCached(cacheItem.fileName)) {
                                        cacheService.setCached(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries are started again while StorageUtils allows
                                // downloads, skipping local and live items.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        cacheService.download(track.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes STREAMING or PLAYING while the service
                            // plays, or PAUSED while paused; when it does neither, its entry is
                            // left as it is.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached flag and the DOWNLOADED state are
                    // checked against disk, as above.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (cacheService.isInMap(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (storageAvailable && isFileCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setCached(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isFileCached(cacheItem.fileName)) {
                                        cacheService.setCached(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        /**
         * When cancelled, AsyncTask calls this instead of onPostExecute, so a cancelled sync does
         * not redraw.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the UI thread and redraws the list only for an uncancelled sync that changed
            // something.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && mRecyclerView != null) {
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
