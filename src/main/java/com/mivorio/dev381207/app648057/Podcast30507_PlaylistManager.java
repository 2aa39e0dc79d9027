/*
 * Runs playlist work on an IntentService worker thread: ACTION_LOAD reads a saved playlist and
 * checks its age, ACTION_EXPAND rebuilds the current playlist with tracks from four string-array
 * resources, and ACTION_SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static isExpanding-style
 * helpers can report progress to any component without binding. Results go out as local
 * broadcasts. The loaded or expanded playlist is kept in a static field that getCurrentPlaylist
 * returns. ACTION_CANCEL is acted on in onStartCommand on the main thread, which sets flags that
 * the worker checks after each step.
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

public class Podcast30507_PlaylistManager extends IntentService {
  public static final String ACTION_LOAD =
      "com.mivorio.dev381207.app648057.Podcast30507.PlaylistManager.action.LOAD";
  private static final String EXTRA_FILENAME =
      "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String ACTION_SAVE =
      "com.mivorio.dev381207.app648057.Podcast30507.PlaylistManager.action.SAVE";
  public static final String ACTION_EXPAND =
      "com.mivorio.dev381207.app648057.Podcast30507.PlaylistManager.action.EXPAND";
  private static final String EXTRA_FILES_RES_ID =
      "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      "com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.mivorio.dev381207.app648057.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.mivorio.dev381207.app648057.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.mivorio.dev381207.app648057.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String ACTION_CANCEL =
      "com.mivorio.dev381207.app648057.Podcast30507.PlaylistManager.action.CANCEL";
  private static final String EXTRA_STATUS =
      "com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID =
      "com.mivorio.dev381207.app648057.PlaylistManager.extra.PLAYLIST_ID";
  public static final String ACTION_PLAYLIST_LOADED =
      "com.mivorio.dev381207.app648057.Podcast30507.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String ACTION_PLAYLIST_NOT_LOADED =
      "com.mivorio.dev381207.app648057.Podcast30507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String ACTION_PLAYLIST_SAVED =
      "com.mivorio.dev381207.app648057.Podcast30507.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String ACTION_PLAYLIST_EXPANDED =
      "com.mivorio.dev381207.app648057.Podcast30507.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String ACTION_ERROR =
      "com.mivorio.dev381207.app648057.Podcast30507.PlaylistManager.broadcast.ERROR";
  private static final String PREFS_NAME =
      "com.mivorio.dev381207.app648057.Podcast30507.PlaylistManager";

  /**
   * Written on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
   * hence volatile. Nothing resets it, so once set it stays true for the rest of this service
   * instance.
   */
  private volatile boolean cancelled;
  /**
   * Replaced for each load or save on the worker thread and cancelled from the main thread by
   * onStartCommand or onDestroy, so both threads must see the latest reference.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Mirrors the last value written by setStatus. broadcastError and the not-loaded broadcast
   * report its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcaster;
  /**
   * Static, so the playlist outlives a single service instance. It is replaced only after a
   * successful load or expansion, and before the matching broadcast is sent, so receivers that
   * call getCurrentPlaylist already see the new one.
   */
  private static Playlist currentPlaylist;

  /**
   * A max age of 0 turns off the freshness check in loadPlaylist, so a load started by this intent
   * accepts a saved file of any age.
   */
  static Intent createLoadIntent(Context context, String filename) {
    final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast30507_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public Podcast30507_PlaylistManager() {
    super("Podcast30507_PlaylistManager");
  }

  /**
   * Returns the loaded playlist only when the loader neither failed nor was cancelled and the
   * saved timestamp is fresh enough. Otherwise it returns null, with the status set to STALE,
   * NOT_FOUND or ERROR_LOADING, or left unchanged when the loader aborted.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();

    if (loader != null) {
      try {
        // Captured before loading, so the age is measured from the moment the request began and
        // not after a slow read.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);

        if (loader.isCancelled() || loader.isFailed()) {
          // load was aborted
        } else {
          final long age = now - loader.timestamp;

          // Accepts any age when maxAge is 0 or less. Otherwise the timestamp must not lie in the
          // future and must be at most maxAge old. Example with the one-day default of 86,400,000
          // ms: a file saved two hours earlier gives age 7,200,000 and is FRESH. One saved 25
          // hours earlier gives 90,000,000 and is STALE. A timestamp ahead of the clock gives a
          // negative age and is also STALE.
          if (maxAge <= 0 || age >= 0 && age <= maxAge) {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the new playlist before onHandleIntent broadcasts the
            // result.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the status persisted by setStatus and returns UNKNOWN until one has been written. The
   * stored value is an enum name, turned back into a PlaylistStatus with valueOf.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

    if (prefs != null && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * The same text as PREFS_NAME followed by a dot.
   */
  public static String getPrefsKeyPrefix() {
    return "com.mivorio.dev381207.app648057.Podcast30507.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Podcast30507_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  /**
   * A null playlist, a null filename or an empty filename skips the write and goes straight to
   * ERROR_SAVING with an error broadcast. An IOException during the write ends the same way after
   * its stack trace is printed. On success the status becomes SAVED and ACTION_PLAYLIST_SAVED
   * carries the filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // The loader is replaced with one that wraps this playlist, so onDestroy sees it. onDestroy
      // still skips cancelling it while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);

      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so once this returns, the static status helpers in other
   * components read the new value.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();

      if (ed != null) {
        ed.putString("STATUS", newStatus.name());
        ed.commit();
      }
    }
  }

  /**
   * Every error carries the current status name, so receivers can tell a cancelled load from a
   * failed one. Filename and playlist ID are added only when known.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());

    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish; only a pending or running load is marked cancelled.
    if (status != PlaylistStatus.SAVING && loader != null
        && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();

    if (ACTION_LOAD.equals(action)) {
      // Set before the filename check, so isLoadingOrExpanding reports LOADING from the moment the
      // worker picks up the intent.
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      final long maxAge =
          intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
      Playlist playlist = null;

      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      playlist = loadPlaylist(filename, maxAge);

      // Any of three cancellation sources overrides the load result: the service-wide flag, the
      // loader, or an expander left from an earlier expansion in this instance.
      if (cancelled || loader != null && loader.isCancelled() ||
          expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
      } else {
        if (playlist != null) {
          if (playlist != null) {
            final Intent bcastIntent = new Intent();
            bcastIntent.setAction(ACTION_PLAYLIST_LOADED);
            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(bcastIntent);
          }
        } else {
          // Reached for a stale, missing or unreadable file; the status name in the extra tells
          // which.
          final Intent bcastIntent = new Intent();
          bcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
          bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          bcastIntent.putExtra(EXTRA_STATUS, status.name());
          bcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(bcastIntent);
        }
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion works only on a playlist already held in memory from a load or an earlier
      // expansion. With none, the status becomes ERROR_EXPANDING and the error carries no ID.
      final Playlist existingPlaylist = currentPlaylist;

      if (existingPlaylist != null) {
        final String id = existingPlaylist.id;
        // The caller must pass all four array resource IDs; a missing extra reads as 0, which
        // names no resource.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saving after expansion happens only when the flag is set and the filename is not the
        // empty string.
        final boolean save = !"".equals(filename) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        Playlist expandedPlaylist = null;

        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, existingPlaylist.id);
        } else if (existingPlaylist != null) {
          final Resources resources = getResources();

          if (resources != null) {
            // The builder starts from the existing ID and title and copies author, image URL,
            // description and link, so only the track list changes.
            expander = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.title);

            if (expander != null) {
              final String[] files = resources.getStringArray(filesResId);
              final String[] titles = resources.getStringArray(titlesResId);
              final String[] desc = resources.getStringArray(descResId);
              final String[] trackTypes = resources.getStringArray(trackTypesResId);
              expander.author = existingPlaylist.author;
              expander.imageUrl = existingPlaylist.imageUrl;
              expander.description = existingPlaylist.description;
              expander.link = existingPlaylist.link;
              expandedPlaylist = expander.addTracks(files, titles, desc, trackTypes).build();
            }
          }
        }
        // Checked before the result, so a cancel that arrives during addTracks or build reports
        // CANCELLED_EXPANDING even if a playlist came back.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, id);
        } else if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null) {
            final Intent bcastIntent = new Intent();
            bcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcaster.sendBroadcast(bcastIntent);
          }
          // Saving runs after the expanded broadcast, so the status moves on from EXPANDED to
          // SAVING and then to SAVED or ERROR_SAVING.
          if (save) {
            savePlaylist(expandedPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, id);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    } else if (ACTION_SAVE.equals(action)) {
      // savePlaylist saves whatever currentPlaylist holds at this moment; with none, it reports
      // ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    } else if (ACTION_CANCEL.equals(action)) {
      // cancelling is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;

      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
