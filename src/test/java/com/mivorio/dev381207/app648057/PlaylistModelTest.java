/*
 * Tests how Playlist is built, expanded from podcast feeds, saved and loaded, and stepped through.
 * setUp starts a local HTTP server and routes requests through it as a proxy, so each feed URL
 * resolves to whatever body a test registered with server.put. Tracks always arrive as four
 * parallel arrays: URIs, titles, descriptions and type names. A PODCAST entry is either skipped,
 * when the playlist is built from resource arrays, or fetched and replaced by its episodes, when
 * built from plain arrays. Saving and loading go through PlaylistLoader and an app-private file;
 * the navigation tests use the remote-only playlists made by playlistOf.
 */
package com.mivorio.dev381207.app648057;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.util.SparseArray;

import com.mivorio.dev381207.app648057.standin.LocalHttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistModelTest {

    /**
     * The part before the slash becomes the playlist folder: the screen test expects folder
     * "Podcast24286".
     */
    private static final String ID = "Podcast24286/podcast_playlist_648057_381207_24286";
    /**
     * The screen test only requires activityTag to be a non-empty substring of this name.
     */
    private static final String EPISODE_CLASS = "com.mivorio.dev381207.app648057.Podcast24286_Episode";
    private static final String FEED_URL = "http://feeds.example.com/podcast.xml";
    /**
     * Three items. The first has a pubDate and an hours:minutes:seconds duration, 1:02:03 = 3600 +
     * 120 + 3 = 3723 seconds. The second has its own author and a bare 95, read as seconds. The
     * third has no enclosure and is dropped, so expansion yields two episodes. Channel fields fill
     * the playlist's title, author, image, description and link, and the channel author fills
     * artist for items without one.
     */
    private static final String FEED =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Garden Talk</title><link>http://www.example.com/garden</link>"
            + "<description>Weekly garden news</description><itunes:author>Ann Gardener</itunes:author>"
            + "<image><url>http://www.example.com/garden.png</url><title>Garden Talk</title></image>"
            + "<item><title>Roses</title><description>All about roses</description>"
            + "<pubDate>Mon, 07 Dec 2026 10:00:00 +0000</pubDate><itunes:duration>1:02:03</itunes:duration>"
            + "<enclosure url=\"http://media.example.com/roses.mp3\" length=\"1000\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Tulips</title><author>Bob Bulb</author><itunes:duration>95</itunes:duration>"
            + "<enclosure url=\"http://media.example.com/tulips.mp3\" length=\"1000\" type=\"audio/mpeg\"/></item>"
            + "<item><title>No audio</title></item>"
            + "</channel></rss>";

    private Context context;
    private LocalHttpServer server;

    @Before
    public void setUp() throws IOException {
        // Each test gets a fresh server with no registered bodies, because setUp creates a new one
        // every time.
        context = RuntimeEnvironment.getApplication();
        server = new LocalHttpServer();
        server.start();
        // Routes HTTP through the local server, so the example hosts are answered locally and
        // never reached over the network.
        server.useAsProxy();
    }

    @After
    public void tearDown() {
        // Stops this test's server before the next setUp starts another.
        server.stop();
    }

    /** A context whose four track arrays are given directly, as res/values would give them. */
    private static Context withArrays(final Context base, final String[]... arrays) {
        // Arrays get 1-based ids in argument order: the first array is id 1, the fourth is id 4.
        // This is why addTracks(arrays, 1, 2, 3, 4) reads files, titles, descriptions and types.
        final SparseArray<String[]> byId = new SparseArray<String[]>();
        for (int i = 0; i < arrays.length; i++) {
            byId.put(i + 1, arrays[i]);
        }
        final Resources real = base.getResources();
        @SuppressWarnings("deprecation")
        final Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(final int id) {
                final String[] array = byId.get(id);
                // An id with no array throws NotFoundException, as real resources do. The check at
                // the end of the screen test passes ids 2 and 1, both present, so its false comes
                // from the array contents.
                if (array == null) {
                    throw new Resources.NotFoundException("array " + id);
                }
                return array;
            }
        };
        // Every call except getResources goes to the base context.
        return new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    /**
     * Builds count remote tracks with URIs ending 0.mp3, 1.mp3 and so on. Titles and descriptions
     * are null, because new String[count] holds nulls; a count of 0 gives the empty playlist used
     * by the navigation test.
     */
    private static Playlist playlistOf(final int count) {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ID, "Test");
        final String[] files = new String[count];
        final String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://media.example.com/" + i + ".mp3";
            types[i] = "REMOTE_FILE";
        }
        return builder.addTracks(files, new String[count], new String[count], types).build();
    }

    @Test
    public void screenBuildsPlaylistFromTheArraysLeavingFeedsForTheManager() {
        final Context arrays = withArrays(context,
                new String[] {"intro.mp3", "http://media.example.com/a.mp3", "http://radio.example.com/live", FEED_URL},
                new String[] {"Intro", "A", "Live", "Feed"},
                new String[] {"d0", "d1", "d2", "d3"},
                new String[] {"ASSET", "REMOTE_FILE", "LIVE_STREAM", "PODCAST"});
        // True because the fourth array, the types, holds a PODCAST entry.
        assertTrue(Playlist.isExpandable(arrays, 4, 1));

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(arrays);
        builder.id = ID;
        builder.detailActivityClassName = EPISODE_CLASS;
        final Playlist playlist = builder.addTracks(arrays, 1, 2, 3, 4).build();

        // Four entries give three items: the PODCAST entry is not expanded on this path and is
        // left for the manager.
        assertEquals(3, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals("Podcast24286", playlist.folder);
        assertTrue(playlist.getItem(1).isRemote() && !playlist.getItem(1).isLiveStream());
        assertTrue(playlist.getItem(2).isRemote() && playlist.getItem(2).type.isLiveStream());
        assertEquals("Live", playlist.getItem(2).title);
        // A fresh playlist has no current track until next or previous is called.
        assertEquals(-1, playlist.getCurrentIndex());
        // Index 3 is past the end and yields null rather than an exception.
        assertNull(playlist.getItem(3));
        assertTrue(EPISODE_CLASS.contains(playlist.activityTag) && playlist.activityTag.length() > 0);
        assertEquals(1, playlist.indexOfUri("http://media.example.com/a.mp3"));

        final Context plain = withArrays(context, new String[] {"a.mp3"}, new String[] {"ASSET"});
        assertFalse(Playlist.isExpandable(plain, 2, 1));
    }

    @Test
    public void managerExpandsFeedIntoEpisodesFromTheServer() throws Exception {
        server.put(FEED_URL, FEED.getBytes("UTF-8"), "application/rss+xml");
        // A null title is later replaced by the channel title, as the check at the end of this
        // test shows.
        final Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(ID, null);
        // Both preset values are overwritten by the feed's channel author and link.
        expander.author = "Old author";
        expander.link = "http://old.example.com/";
        final Playlist playlist = expander.addTracks(
                new String[] {FEED_URL, "http://media.example.com/bonus.mp3"},
                new String[] {"Garden", "Bonus"}, new String[] {"", "Extra"},
                new String[] {"PODCAST", "REMOTE_FILE"}).build();

        assertNotNull(playlist);
        // build fetches the feed on the calling thread and returns only when the fetch is over, so
        // neither flag is set afterwards.
        assertFalse(expander.isRunning() || expander.isPending());
        // Two feed episodes with enclosures plus the bonus track. Episodes come first, in feed
        // order, followed by the entries after the feed.
        assertEquals(3, playlist.size());
        final AudioItem roses = playlist.getItem(0);
        assertEquals("http://media.example.com/roses.mp3", roses.uri);
        assertEquals("Roses", roses.title);
        assertEquals("All about roses", roses.description);
        assertEquals("Mon, 07 Dec 2026 10:00:00 +0000", roses.date);
        assertNotNull(DateParser.parse(roses.date));
        assertEquals("Ann Gardener", roses.artist);
        assertEquals("Garden Talk", roses.album);
        // 1:02:03 parsed as 1*3600 + 2*60 + 3 = 3723 seconds.
        assertEquals(3723, roses.duration);
        assertTrue(roses.isRemote() && !roses.isLiveStream());
        // An item's own author wins over the channel author.
        assertEquals("Bob Bulb", playlist.getItem(1).artist);
        assertEquals(95, playlist.getItem(1).duration);
        assertEquals("Bonus", playlist.getItem(2).title);

        assertEquals("Garden Talk", playlist.title);
        assertEquals("Ann Gardener", playlist.author);
        assertEquals("http://www.example.com/garden.png", playlist.imageUrl);
        assertEquals("Weekly garden news", playlist.description);
        assertEquals("http://www.example.com/garden", playlist.link);
    }

    @Test
    public void expandingFailsOnAMissingFeedAndStopsWhenCancelled() throws Exception {
        final String[] feedEntry = {FEED_URL};
        final Playlist.PlaylistBuilder missing = new Playlist.PlaylistBuilder(ID, "T");
        // No body is registered for the feed yet, so build returns null instead of throwing.
        assertNull(missing.addTracks(feedEntry, new String[1], new String[1], new String[] {"PODCAST"}).build());

        // Keeps the channel header up to the first item, then appends 2000 items to make a long
        // body.
        final StringBuilder longFeed = new StringBuilder(FEED.substring(0, FEED.indexOf("<item>")));
        for (int i = 0; i < 2000; i++) {
            longFeed.append("<item><title>Episode ").append(i).append("</title><enclosure url=\"http://media.example.com/")
                    .append(i).append(".mp3\"/></item>");
        }
        server.put(FEED_URL, longFeed.append("</channel></rss>").toString().getBytes("UTF-8"), "application/rss+xml");
        // Delays every chunk so the download is still going when cancel arrives.
        server.setChunkDelayMillis(200);
        final Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(ID, "T");
        final Playlist[] result = new Playlist[1];
        final Throwable[] thrown = new Throwable[1];
        // build blocks, so it runs on a worker thread while this thread cancels it.
        final Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    result[0] = expander.addTracks(feedEntry, new String[1], new String[1], new String[] {"PODCAST"}).build();
                } catch (Throwable t) {
                    thrown[0] = t;
                }
            }
        });
        worker.start();
        final long deadline = System.currentTimeMillis() + 10000;
        // Waits up to 10 s until the expansion is running, so cancel hits the download itself and
        // not a builder that has not started.
        while (!expander.isRunning() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        expander.cancel();
        // Cancelling must end build within 5 s, return null and throw nothing.
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertNull(thrown[0]);
        assertTrue(expander.isCancelled());
        assertNull(result[0]);
    }

    @Test
    public void playlistIsSavedAndLoadedBackWithTheFileTimeAndMissingFileIsNotFound() throws Exception {
        server.put(FEED_URL, FEED.getBytes("UTF-8"), "application/rss+xml");
        final Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(ID, null);
        // The single feed entry expands to the two episodes, so index 1 is the second one.
        final Playlist saved = expander.addTracks(new String[] {FEED_URL}, new String[1], new String[1],
                new String[] {"PODCAST"}).build();
        saved.setCurrentIndex(1);
        final Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(saved);
        saver.save(context, "Podcast24286_playlist.json");
        assertFalse(saver.isRunning() || saver.isFailed());

        // getFileStreamPath points at the same app-private file that save wrote.
        final File file = context.getFileStreamPath("Podcast24286_playlist.json");
        // 86400000 ms is one day. Moving the file two days back lets the check below prove that
        // timestamp comes from the file's modification time, not from the load time.
        final long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        assertTrue(file.setLastModified(twoDaysAgo));
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Podcast24286_playlist.json");
        assertFalse(loader.isCancelled() || loader.isFailed());
        assertEquals(file.lastModified(), loader.timestamp);
        assertTrue(System.currentTimeMillis() - loader.timestamp > 86400000L);
        final Playlist loaded = loader.getPlaylist(context);
        // The loaded copy passes isSamePlaylist but fails sameAs, so the two comparisons are not
        // interchangeable.
        assertTrue(loaded.isSamePlaylist(saved) && !loaded.sameAs(saved));
        assertEquals(saved.size(), loaded.size());
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals("Garden Talk", loaded.title);
        assertEquals("http://www.example.com/garden.png", loaded.imageUrl);
        final AudioItem item = loaded.getCurrentItem();
        assertTrue(item.isSameAs(saved.getItem(1)));
        assertEquals(95, item.duration);
        assertEquals("Bob Bulb", item.artist);
        assertTrue(item.isRemote());

        try {
            // A file that does not exist must throw FileNotFoundException.
            new Playlist.PlaylistLoader().load(context, "Podcast30501_playlist.json");
            fail("a missing file loads");
        } catch (FileNotFoundException expected) {
            // the manager's NOT_FOUND
        }
        // Writes truncated JSON, so the file exists but cannot be parsed.
        final FileOutputStream out = context.openFileOutput("Podcast30502_playlist.json", Context.MODE_PRIVATE);
        out.write("{\"id\":".getBytes("UTF-8"));
        out.close();
        final Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        try {
            broken.load(context, "Podcast30502_playlist.json");
            fail("a broken file loads");
        } catch (FileNotFoundException e) {
            fail("a broken file is not a missing one");
        } catch (IOException expected) {
            assertTrue(broken.isFailed());
        }
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        final Playlist playlist = playlistOf(3);
        // From index -1, previous goes to 0 and then stays at 0: with the default repeat mode
        // there is no wrap at the start.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceMode.MANUAL);
        playlist.next(Playlist.AdvanceMode.MANUAL);
        assertTrue(playlist.isCurrentIndex(2));
        // A manual next on the last track stays on index 2.
        playlist.next(Playlist.AdvanceMode.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: automatic next goes from 2 to 0, and previous goes from 0 to
        // 2.
        playlist.next(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps an automatic next on the same track. Manual moves still step, 2 to 1 to
        // 2, and do not wrap past the end.
        playlist.next(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.previous();
        playlist.next(Playlist.AdvanceMode.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceMode.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());

        final Playlist empty = playlistOf(0);
        // With no tracks, next and previous leave the index at -1 and there is no current item.
        empty.next(Playlist.AdvanceMode.MANUAL);
        empty.previous();
        assertEquals(-1, empty.getCurrentIndex());
        assertNull(empty.getCurrentItem());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceAndPreviousWalksBack() {
        final Playlist playlist = playlistOf(10);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        final int[] visited = new int[10];
        final Set<Integer> seen = new HashSet<Integer>();
        // Ten manual nexts in shuffle mode must reach all ten indices, each once.
        for (int i = 0; i < 10; i++) {
            playlist.next(Playlist.AdvanceMode.MANUAL);
            visited[i] = playlist.getCurrentIndex();
            seen.add(visited[i]);
        }
        assertEquals(10, seen.size());
        // An eleventh next without repeat stays on the last shuffled track.
        playlist.next(Playlist.AdvanceMode.MANUAL);
        assertEquals(visited[9], playlist.getCurrentIndex());
        // previous retraces the shuffle order exactly, ending on the first visited index.
        for (int i = 8; i >= 0; i--) {
            playlist.previous();
            assertEquals(visited[i], playlist.getCurrentIndex());
        }
        // getUri takes a list position and is not affected by shuffle order.
        assertEquals("http://media.example.com/3.mp3", playlist.getUri(3));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS, previous from the first shuffled track wraps to the last one,
        // visited[9].
        playlist.previous();
        assertEquals(visited[9], playlist.getCurrentIndex());
    }
}
