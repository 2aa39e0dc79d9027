/*
 * Drives AudioService under Robolectric through its start commands and checks the state, track and
 * error broadcasts it sends. Each episode gets ShadowMediaPlayer media info with its own length
 * and a 100 ms preparation. setUp registers a local receiver that turns every broadcast into a
 * short string in events, then takes the service instance from its binder as a screen would.
 * command passes an intent to onStartCommand and idles the main looper, and runFor moves the
 * looper's clock forward so preparation and track ends happen. The tests cover the state sequence,
 * advancing at a track's end by repeat mode, playing a cached file, a decode error, and waiting
 * for another playlist to load.
 */
package com.mivorio.dev381207.app648057;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.mivorio.dev381207.app648057.";

    private final List<String> events = new ArrayList<>();
    private Application app;
    private AudioService service;
    private BroadcastReceiver receiver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList("STATE_CHANGED", "TRACK_CHANGED", "ERROR"))
            filter.addAction(P + "broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The prefix is cut off to get the bare action; STATE_CHANGED records the STATE
                // extra, TRACK_CHANGED records "track N" with -1 when the index is missing, and
                // anything else, that is ERROR, records "error".
                String action = intent.getAction().substring((P + "broadcast.").length());
                if (action.equals("STATE_CHANGED"))
                    events.add(intent.getStringExtra(P + "extra.STATE"));
                else if (action.equals("TRACK_CHANGED"))
                    events.add("track " + intent.getIntExtra(P + "extra.TRACK_INDEX", -1));
                else
                    events.add("error");
            }
        };
        // Registered before the service is built, so every broadcast the service sends lands in
        // events.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // A screen binds, as in its onStart, and reads the service from the binder.
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        // The instance comes from the binder's serviceReference, the way a screen gets it, and the
        // tests then call it directly.
        service = (AudioService) ((ServiceBinder) created.onBind(new Intent(P + "audio.action.START"))).serviceReference.get();
    }

    @After
    public void tearDown() {
        // The local broadcast manager outlives a test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Episodes of the given lengths in ms, which the stand-in player decodes in 100 ms. */
    private Playlist playlist(int... durations) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < durations.length; i++) {
            String uri = "http://podcasts.example.com/episode" + i + ".mp3";
            // Each episode's uri gets its length and a 100 ms preparation, so runFor(150) is
            // enough for a prepared, playing player.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(durations[i], 100));
            items.add(new AudioItem(uri, "Episode " + i, "", AudioItem.TrackType.REMOTE_FILE));
        }
        Playlist playlist = new Playlist(items);
        // The test that waits for a load passes this id as PLAYLIST_ID.
        playlist.id = "Podcast00000/test";
        return playlist;
    }

    private void command(String action, int trackIndex) {
        Intent intent = new Intent(P + "audio.action." + action, null, app, AudioService.class);
        // A negative index sends no track extras, as PAUSE and STOP need; with an index,
        // PLAYER_TYPE 2 is sent along with it.
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
            intent.putExtra(P + "extra.PLAYER_TYPE", 2);
        }
        // The intent is handed straight to onStartCommand, always with start id 1, and then the
        // main looper is idled so the broadcasts are delivered.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void runFor(int millis) {
        // idleFor moves the paused looper's clock forward and runs everything that falls due, such
        // as preparation ending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playMovesThroughPreparingToPlayingAndBackOnPauseAndStop() {
        Playlist playlist = playlist(60000);
        service.setPlaylist(playlist);
        service.playerType = 2;
        service.setActive(true);

        // Right after PLAY only the track change and "Preparing" have arrived; the remote episode
        // is streaming and not yet prepared during its 100 ms preparation.
        command("PLAY", 0);
        assertEquals(Arrays.asList("track 0", "Preparing"), events);
        assertTrue(service.isStreaming());
        assertFalse(service.isPrepared());

        // 150 ms is past the 100 ms preparation, so the player is prepared and the state has
        // become Playing.
        runFor(150);
        assertEquals("Playing", events.get(events.size() - 1));
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(60000, service.getDuration());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        command("PAUSE", -1);
        assertTrue(service.isPaused());
        command("PLAY", 0);
        assertTrue(service.isPlaying());
        command("STOP", -1);
        // Pause, play and stop each add one state in order to the two events from the first play.
        assertEquals(Arrays.asList("track 0", "Preparing", "Playing", "Paused", "Playing", "Stopped"), events);
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
        assertTrue(shadowOf(service).isForegroundStopped());

        // Stopped and the last screen unbinds: the service ends itself.
        assertFalse(shadowOf(service).isStoppedBySelf());
        // Once stopped, the service ends itself when the last screen unbinds, as isStoppedBySelf
        // shows.
        service.onUnbind(new Intent());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void atATracksEndItAdvancesByThePlaylistsRepeatMode() {
        // Two 1000 ms episodes. Preparation plus playback is 100 + 1000 = 1100 ms, so each
        // runFor(1200) gets through one whole track.
        Playlist playlist = playlist(1000, 1000);
        service.setPlaylist(playlist);

        command("PLAY", 0);
        runFor(1200);
        assertEquals(1, playlist.getCurrentIndex());
        runFor(1200);
        // With repeat off, the end of the last track stops playback and leaves the index on that
        // track.
        assertEquals("end of the list without repeat", AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(1, playlist.getCurrentIndex());

        // Under ALL_TRACKS, the end of track 1 wraps to track 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command("PLAY", 1);
        runFor(1200);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Under ONE_TRACK the events after clearing show track 0 starting over, not a move to
        // track 1.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        events.clear();
        runFor(1200);
        assertEquals(Arrays.asList("track 0", "Preparing", "Playing"), events);
    }

    @Test
    public void aCachedDownloadPlaysFromItsFileAndAnUndecodableTrackIsAnError() throws Exception {
        Playlist playlist = playlist(5000, 5000);
        // An empty file whose path gets its own media info with no preparation time, so it plays
        // after only runFor(10).
        File file = new File(app.getCacheDir(), "episode0.mp3");
        new FileOutputStream(file).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        cacheMap.setFilePath(playlist.getUri(0), file.getAbsolutePath());
        cacheMap.setCached(playlist.getUri(0), true);
        // The static map under "audio_cache.dat" marks episode 0 as cached at that file, so the
        // service is expected to play the local file rather than stream.
        AudioCacheService.putCacheMap("audio_cache.dat", cacheMap);
        service.setPlaylist(playlist);

        command("PLAY", 0);
        runFor(10);
        assertTrue(service.isPlaying());
        assertTrue(service.isPlayingLocalFile());
        assertFalse(service.isStreaming());

        // The player reports an error for the second episode's data.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(1)), new java.io.IOException("no codec"));
        events.clear();
        command("PLAY", 1);
        assertTrue(events.contains("error"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // The static map would otherwise remain for other tests.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsUntilItsManagerHasLoadedIt() {
        // This playlist is not given to the service; it reaches the service only through
        // onPlaylistLoaded.
        Playlist playlist = playlist(5000, 5000);
        Intent load = new Intent(app, AudioCacheLoader.class);
        Intent intent = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", 1);
        intent.putExtra(P + "extra.PLAYLIST_ID", playlist.id);
        // The load PendingIntent starts AudioCacheLoader only so its component can be recognised;
        // the service sends it instead of playing, as the next started service shows.
        intent.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(intent, 0, 1);
        assertEquals(load.getComponent(), shadowOf(app).getNextStartedService().getComponent());
        assertTrue(service.isStopped());

        // After the playlist arrives, the waiting play goes ahead: track 1 becomes current and
        // plays once its 100 ms preparation has passed.
        AudioService.onPlaylistLoaded(playlist);
        runFor(150);
        assertEquals(playlist, service.getPlaylist());
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
