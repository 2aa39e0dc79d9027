/*
 * Each test starts a local HTTP server and routes requests through it as a proxy. It then runs one
 * task to completion and idles the main looper so the listener's callbacks run. Both listeners
 * append to the shared calls list, so the tests assert on what was delivered and in what order.
 * Stream status comes from a registered status page body. File tags come from metadata registered
 * on Robolectric's shadow retriever for a matching data source.
 */
package com.mivorio.dev381207.app648057;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.mivorio.dev381207.app648057.standin.LocalHttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The track info dialog's tasks: a live stream's status from its server's /7.html, the tags of
 * asset and remote files, and what their listeners get on failure and cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /**
     * The port and the path after the host are not part of the status page key that page()
     * registers.
     */
    private static final String STREAM = "http://radio.example.com:8000/;stream.mp3";

    private final LocalHttpServer server = new LocalHttpServer();

    /** What a stream listener got, in order: StreamInfo results and "url code" errors. */
    private final List<Object> calls = new ArrayList<Object>();

    /**
     * Records a result object or a string made of the URL and the code, so a test can tell them
     * apart by type.
     */
    private final StreamInfoDownloader.DownloadListener streamListener =
            new StreamInfoDownloader.DownloadListener() {
                @Override
                public void onResult(StreamInfo info) {
                    calls.add(info);
                }

                @Override
                public void onError(String url, int code) {
                    calls.add(url + " " + code);
                }
            };

    private final TrackInfoListener tagListener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            calls.add(info);
        }
    };

    @Before
    public void startServer() throws Exception {
        server.start();
        server.useAsProxy();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void page(String body, String type) {
        // Encoded as ISO-8859-1, and always registered for the stream's host, whatever the body.
        server.put("http://radio.example.com/7.html", body.getBytes(StandardCharsets.ISO_8859_1), type);
    }

    /** Runs the task to its end, then lets the UI thread deliver. */
    private void run(TrackInfoTask task, Object param) throws Exception {
        task.execute(param);
        // Waits up to 20 s for the background work; the idle after it delivers onPostExecute on
        // the main thread.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void metadataTaskReadsTheStatusPageOfTheStreamsHost() throws Exception {
        // The comma fields map in order to current, status, peak, max, unique and bitrate
        // listeners, so 12,1,40,100,11,128. Everything after the sixth comma is the song title,
        // commas included.
        page("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,11,128,Band - Song, live</body></html>", "text/html");

        run(new MetadataTask(streamListener), STREAM);

        assertEquals(1, calls.size());
        StreamInfo info = (StreamInfo) calls.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(11, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band - Song, live", info.getSongTitle());
    }

    @Test
    public void aBadPageGivesMinusOneWithTheStreamUriThenTheEmptyResult() throws Exception {
        // A body without the comma fields gives error -1 with the stream URL, then the shared
        // empty StreamInfo as the result.
        page("<html><body>Server is busy</body></html>", "text/html");

        run(new MetadataTask(streamListener), STREAM);

        assertEquals(2, calls.size());
        assertEquals(STREAM + " -1", calls.get(0));
        assertSame(StreamInfo.empty(), calls.get(1));
    }

    @Test
    public void aServerWithoutThePageGivesMinusThree() throws Exception {
        // The first run has no page registered and the second has an empty body; both give -3
        // followed by the empty result.
        run(new MetadataTask(streamListener), STREAM);
        page("", "text/html");
        run(new MetadataTask(streamListener), STREAM);

        assertEquals(STREAM + " -3", calls.get(0));
        assertSame(StreamInfo.empty(), calls.get(1));
        assertEquals(STREAM + " -3", calls.get(2));
        assertSame(StreamInfo.empty(), calls.get(3));
    }

    @Test
    public void anUnreachableServerGivesACodeTheCallersDontRemember() throws Exception {
        String port = String.valueOf(server.getPort());
        // Stops the server but keeps the proxy on its old port, so the connection is refused and
        // the task reports -2.
        server.stop();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        try {
            run(new MetadataTask(streamListener), STREAM);
        } finally {
            // Cleared in finally so later tests do not inherit a proxy that is gone.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }

        assertEquals(STREAM + " -2", calls.get(0));
        assertSame(StreamInfo.empty(), calls.get(1));
    }

    @Test
    public void assetInfoTaskGivesTheTagsOfTheFile() throws Exception {
        File file = File.createTempFile("episode", ".mp3");
        new FileOutputStream(file).close();
        // The shadow retriever looks metadata up by data source, so this descriptor with offset 0
        // and length 0 must match what AssetInfoTask hands it.
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE,
                "20190412T101500.000Z");

        run(new AssetInfoTask(tagListener), afd);

        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Band", info.artist);
        // A tag with no metadata comes back as an empty string, not null.
        assertEquals("", info.album);
        // The year is the first four characters of the date tag: "20190412T101500.000Z" gives
        // "2019".
        assertEquals("2019", info.year);
        file.delete();
    }

    @Test
    public void remoteMetadataTaskGivesTheTagsOfTheUrlOrNullWhenTheyCantBeRead() throws Exception {
        String url = "http://files.example.com/episode1.mp3";
        DataSource source = DataSource.toDataSource(url, Collections.<String, String>emptyMap());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Season 1");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        String broken = "http://files.example.com/broken.mp3";
        // Reading the broken URL throws IllegalArgumentException, which the task turns into a null
        // TrackInfo for its listener.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(broken, Collections.<String, String>emptyMap()),
                new IllegalArgumentException("not audio"));

        run(new RemoteMetadataTask(tagListener), url);
        run(new RemoteMetadataTask(tagListener), broken);

        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Season 1", info.album);
        assertEquals("2021", info.year);
        assertNull(calls.get(1));
    }

    @Test
    public void aCancelledTaskDeliversNothing() throws Exception {
        page("<html><body>3,1,4,10,2,64,Song</body></html>", "text/html");
        TrackInfoTask task = new MetadataTask(streamListener);
        task.execute(STREAM);
        // The background work is already over here; only the main-thread delivery is still
        // pending.
        task.get(20, TimeUnit.SECONDS);

        // Cancelling before the looper runs drops that pending delivery, so the listener gets
        // nothing.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(task.isCancelled());
        assertTrue(calls.isEmpty());
    }
}
