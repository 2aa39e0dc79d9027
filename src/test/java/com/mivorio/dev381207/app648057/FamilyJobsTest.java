package com.mivorio.dev381207.app648057;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev381207.app648057.standin.LocalHttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The jobs every podcast family does, run from the app's start (home, then the podcast's list
 * screen) for each list screen the home lists. A family's episodes come from its arrays; feeds,
 * episode files and live stream status pages are served by the local stand-in server.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class FamilyJobsTest {

    static final String P = "com.mivorio.dev381207.app648057.";
    /** Episodes in each generated feed. */
    static final int FEED_EPISODES = 2;

    @Parameters(name = "{0}")
    public static Collection<Object[]> families() throws Exception {
        List<Object[]> result = new ArrayList<Object[]>();
        File[] files = new File("src/main/res/values").listFiles();
        for (File file : files) {
            if (!file.getName().endsWith(".xml")) {
                continue;
            }
            NodeList arrays = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                    .getElementsByTagName("string-array");
            for (int i = 0; i < arrays.getLength(); i++) {
                Element array = (Element) arrays.item(i);
                if ("home_podcast_classes".equals(array.getAttribute("name"))) {
                    NodeList items = array.getElementsByTagName("item");
                    for (int j = 0; j < items.getLength(); j++) {
                        String name = items.item(j).getTextContent().trim();
                        result.add(new Object[] { name.substring(name.lastIndexOf('.') + 1) });
                    }
                }
            }
        }
        return result;
    }

    private final String family;
    private final LocalHttpServer server = new LocalHttpServer();
    private Application app;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private final Map<String, Service> services = new HashMap<String, Service>();
    /** The services the screens bind, which live as long as the test. */
    private final List<Service> bound = new ArrayList<Service>();
    private int startId;

    private String[] files;
    private String[] titles;
    private String[] descriptions;
    private String[] types;
    /** The form of the feeds' episode dates, for the episode number. */
    private String feedDate = "Mon, 0%d Jun 2026 08:00:00 GMT";
    /** The episodes the list should show: uri, title, description, date; from arrays or feeds. */
    private final List<String[]> episodes = new ArrayList<String[]>();

    public FamilyJobsTest(String family) {
        this.family = family;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 100));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server.start();
        server.useAsProxy();
        files = array("track_files");
        titles = array("track_titles");
        descriptions = array("track_descriptions");
        types = array("track_types");
        for (int i = 0; i < files.length; i++) {
            serve(i);
        }

        // Each test is a fresh start of the app: what a previous one left in static fields goes.
        forget(AudioCacheService.class, Map.class);
        forget(LocalBroadcastManager.class, LocalBroadcastManager.class);
        forget(Class.forName(P + family + "_PlaylistManager"), Playlist.class);
        audioService = (AudioService) bind(AudioService.class, "audio.action.START");
        cacheService = (AudioCacheService) bind(AudioCacheService.class, "AudioCache.action.START");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        DataSource.reset();
        // Nor does the next test class find what this one left in static fields.
        forget(AudioCacheService.class, Map.class);
        forget(LocalBroadcastManager.class, LocalBroadcastManager.class);
        forget(Class.forName(P + family + "_PlaylistManager"), Playlist.class);
    }

    private static void forget(Class<?> owner, Class<?> type) throws IllegalAccessException {
        for (Field field : owner.getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && type.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }

    private String[] array(String suffix) {
        int id = app.getResources().getIdentifier(family + "_" + suffix, "array", app.getPackageName());
        return app.getResources().getStringArray(id);
    }

    /** Serve entry i of the family's arrays, and note the episodes it gives. */
    private void serve(int i) {
        String uri = files[i];
        if ("PODCAST".equals(types[i])) {
            StringBuilder rss = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>")
                    .append("<title>").append(titles[i]).append("</title><link>http://www.example.com/</link>")
                    .append("<description>").append(descriptions[i]).append("</description>");
            for (int k = 1; k <= FEED_EPISODES; k++) {
                String episode = "http://media.example.com/" + family + "/feed" + k + ".wav";
                String date = String.format(feedDate, k);
                rss.append("<item><title>Feed episode ").append(k).append("</title>")
                        .append("<description>Episode ").append(k).append(" of the feed</description>")
                        .append("<pubDate>").append(date).append("</pubDate>")
                        .append("<enclosure url=\"").append(episode).append("\" type=\"audio/wav\" length=\"4044\"/></item>");
                server.put(episode, wav(), "audio/wav");
                episodes.add(new String[] { episode, "Feed episode " + k, "Episode " + k + " of the feed", date });
            }
            server.put(uri, rss.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8), "application/rss+xml");
            return;
        }
        if ("LIVE_STREAM".equals(types[i])) {
            String status = "<html><body>7,1,12,100,9,128,Evening programme</body></html>";
            server.put(statusPage(uri), status.getBytes(StandardCharsets.ISO_8859_1), "text/html");
            server.put(uri, wav(), "audio/mpeg");
        } else if ("REMOTE_FILE".equals(types[i])) {
            server.put(uri, wav(), "audio/wav");
        }
        episodes.add(new String[] { uri, titles[i], descriptions[i], null });
    }

    /** The SHOUTcast status page of a stream's host. */
    private static String statusPage(String stream) {
        return stream.replaceFirst("(//[^/]+).*", "$1") + "/7.html";
    }

    /** A short silent WAV file. */
    private static byte[] wav() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int samples = 4000;
        byte[] header = ("RIFF" + "    " + "WAVEfmt ").getBytes(StandardCharsets.US_ASCII);
        out.write(header, 0, header.length);
        int[] fmt = { 16, 1 | (1 << 16), 8000, 8000, 1 | (8 << 16) };
        for (int value : fmt) {
            le(out, value);
        }
        out.write('d'); out.write('a'); out.write('t'); out.write('a');
        le(out, samples);
        for (int i = 0; i < samples; i++) {
            out.write(128);
        }
        byte[] bytes = out.toByteArray();
        int size = bytes.length - 8;
        bytes[4] = (byte) size; bytes[5] = (byte) (size >> 8); bytes[6] = (byte) (size >> 16); bytes[7] = (byte) (size >> 24);
        return bytes;
    }

    private static void le(ByteArrayOutputStream out, int value) {
        out.write(value); out.write(value >> 8); out.write(value >> 16); out.write(value >> 24);
    }

    /** Create the service and give its binder to every screen that binds it. */
    private Service bind(Class<? extends Service> cls, String startAction) {
        Service service = Robolectric.buildService(cls).create().get();
        services.put(cls.getName(), service);
        bound.add(service);
        Intent intent = new Intent(P + startAction, null, app, cls);
        ComponentName name = new ComponentName(app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        if (cls == AudioService.class) {
            // A screen that plays while unbound binds with its PLAY intent.
            shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(intent));
        }
        return service;
    }

    /**
     * Run the main thread and deliver what the screens started to the services, the way the
     * system would, until nothing is left to do.
     */
    private void pump() {
        pump(true);
    }

    /** As pump(), but with waitForWorkers false a download in progress is left running. */
    private void pump(boolean waitForWorkers) {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                if (!waitForWorkers || !idleWorkers()) {
                    return;
                }
                continue;
            }
            deliver(intent);
        }
    }

    private void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        if (service != null && !bound.contains(service) && shadowOf(service).isStoppedBySelf()) {
            // A started service that stopped itself is gone; the system makes a new one.
            service.onDestroy();
            service = null;
        }
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, service);
        }
        service.onStartCommand(intent, 0, ++startId);
    }

    /** Let the IntentServices' worker threads finish their queues; true if any had work. */
    private boolean idleWorkers() {
        boolean any = false;
        for (Service service : services.values()) {
            if (service instanceof IntentService) {
                try {
                    Field field = IntentService.class.getDeclaredField("mServiceLooper");
                    field.setAccessible(true);
                    Looper looper = (Looper) field.get(service);
                    if (looper != null && !shadowOf(looper).isIdle()) {
                        shadowOf(looper).idle();
                        any = true;
                    }
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return any || shadowOf(app).peekNextStartedService() != null;
    }

    private void runFor(int millis) {
        pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    /** Start the app and open this family's list screen from the home's list. */
    private Activity openList() throws Exception {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView podcasts = (ListView) home.findViewById(android.R.id.list);
        int row = -1;
        String title = app.getString(app.getResources().getIdentifier(family + "_activity_title", "string", app.getPackageName()));
        for (int i = 0; i < podcasts.getAdapter().getCount(); i++) {
            if (title.equals(podcasts.getAdapter().getItem(i))) {
                row = i;
            }
        }
        assertNotEquals("the home lists " + title, -1, row);
        podcasts.performItemClick(null, row, row);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(P + family, intent.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(Class.forName(P + family).asSubclass(Activity.class), intent).setup().get();
        pump();
        return list;
    }

    private RecyclerView recycler(Activity list) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler;
    }

    private View row(Activity list, int position) {
        RecyclerView.ViewHolder holder = recycler(list).findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    /** All texts shown under a view. */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString() + "\n";
        }
        StringBuilder result = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return result.toString();
    }

    private boolean expandable() {
        for (String type : types) {
            if ("PODCAST".equals(type)) {
                return true;
            }
        }
        return false;
    }

    private PlaylistStatus managerStatus() {
        SharedPreferences prefs = app.getSharedPreferences(P + family + ".PlaylistManager", Context.MODE_PRIVATE);
        return PlaylistStatus.valueOf(prefs.getString("STATUS", "UNKNOWN"));
    }

    /** Long-press a row and choose the context menu item with this title. */
    private boolean contextMenu(Activity list, int position, int titleRes) {
        return contextMenu(list, position, titleRes, true);
    }

    private boolean contextMenu(Activity list, int position, int titleRes, boolean waitForWorkers) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(list, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (list.getString(titleRes).contentEquals(item.getTitle())) {
                list.onContextItemSelected(item);
                pump(waitForWorkers);
                return true;
            }
        }
        return false;
    }

    private Activity openEpisode(Activity list, int position) throws Exception {
        row(list, position).performClick();
        pump();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertNotNull("an episode screen is started", intent);
        assertEquals(P + family + "_Episode", intent.getComponent().getClassName());
        assertEquals(position, intent.getIntExtra("TRACK_INDEX", -1));
        Activity episode = Robolectric.buildActivity(Class.forName(P + family + "_Episode").asSubclass(Activity.class), intent)
                .setup().get();
        pump();
        return episode;
    }

    /** Play an episode from the list's context menu: Play, or Stream for a file on the host. */
    private void play(Activity list, int position) {
        assertTrue(contextMenu(list, position, R.string.audio_context_menu_play)
                || contextMenu(list, position, R.string.audio_context_menu_stream));
        runFor(300);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        pump();
    }

    @Test
    public void job1ListShowsEpisodesAndRefreshes() throws Exception {
        Activity list = openList();
        RecyclerView recycler = recycler(list);
        assertEquals(episodes.size(), recycler.getAdapter().getItemCount());
        for (int i = 0; i < episodes.size(); i++) {
            assertTrue(texts(row(list, i)).contains(episodes.get(i)[1]));
        }
        if (!expandable()) {
            return;
        }
        // Expanded from the feed, then saved; a new screen loads the saved playlist.
        assertEquals(PlaylistStatus.SAVED, managerStatus());
        assertTrue(app.getFileStreamPath(family + "_playlist.json").exists());
        for (int i = 0; i < files.length; i++) {
            server.remove(files[i]);
        }
        Activity reopened = Robolectric.buildActivity(list.getClass()).setup().get();
        pump();
        assertEquals(episodes.size(), recycler(reopened).getAdapter().getItemCount());

        // Refresh expands again: with the feed gone that fails, and the list keeps its episodes.
        menu(list, R.id.refresh);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, managerStatus());
        assertEquals(episodes.size(), recycler(list).getAdapter().getItemCount());
    }

    @Test
    public void job1FeedThatCantBeFetchedLeavesTheListEmpty() throws Exception {
        if (!expandable()) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            server.remove(files[i]);
        }
        Activity list = openList();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, managerStatus());
        RecyclerView.Adapter<?> adapter = recycler(list).getAdapter();
        assertTrue("no episodes are listed", adapter == null || adapter.getItemCount() == 0);
        assertFalse(app.getFileStreamPath(family + "_playlist.json").exists());
        // The screen shows the code's error: the refresh spinner stops, and a message, if any, tells
        // of the missing playlist or the failed expansion.
        MenuItem refresh = shadowOf(list).getOptionsMenu() == null ? null : shadowOf(list).getOptionsMenu().findItem(R.id.refresh);
        assertFalse("the refresh spinner stops", refresh != null && refresh.isActionViewExpanded());
        String message = ShadowToast.getTextOfLatestToast();
        assertTrue(message, message == null || message.contains(app.getString(R.string.error_no_playlist))
                || message.contains(PlaylistStatus.ERROR_EXPANDING.name()));
    }

    /**
     * Call the family's manager's static method whose name holds this part, that takes these
     * arguments and gives this type.
     */
    private Object manager(String part, Class<?> returns, Object... args) throws Exception {
        for (Method method : Class.forName(P + family + "_PlaylistManager").getDeclaredMethods()) {
            Class<?>[] params = method.getParameterTypes();
            boolean fits = java.lang.reflect.Modifier.isStatic(method.getModifiers()) && method.getName().contains(part)
                    && method.getReturnType() == returns && params.length == args.length;
            for (int i = 0; fits && i < args.length; i++) {
                fits = params[i].isInstance(args[i]);
            }
            if (fits) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new AssertionError(family + "_PlaylistManager has no static " + returns.getSimpleName() + " *" + part + "* method for " + args.length + " arguments");
    }

    /**
     * Start the manager with its own load intent, run it, and give the broadcast it sent and the
     * status the manager gave then (an open list screen may start more work when it hears it).
     */
    private Object[] load(Intent intent) {
        final List<Object[]> sent = new ArrayList<Object[]>();
        IntentFilter filter = new IntentFilter(P + family + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction(P + family + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(P + family + ".PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                try {
                    sent.add(new Object[] { broadcast, manager("Status", PlaylistStatus.class, app) });
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        app.startService(intent);
        pump();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        assertFalse("the manager answers", sent.isEmpty());
        return sent.get(0);
    }

    private static String statusOf(Intent broadcast) {
        for (String key : broadcast.getExtras().keySet()) {
            if (key.endsWith("STATUS")) {
                return broadcast.getStringExtra(key);
            }
        }
        return null;
    }

    @Test
    public void job1ManagerLoadsTheSavedFeedUnlessAbsentOrStale() throws Exception {
        if (!expandable()) {
            return;
        }
        String name = family + "_playlist.json";
        Intent load = (Intent) manager("LoadIntent", Intent.class, app, name);
        Object[] absent = load(load);
        assertEquals(P + family + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", ((Intent) absent[0]).getAction());
        assertEquals(PlaylistStatus.NOT_FOUND.name(), statusOf((Intent) absent[0]));
        assertEquals(PlaylistStatus.NOT_FOUND, absent[1]);

        // The list screen has the feed expanded and saved. Its own load intent sets no age limit,
        // so even an hour-old file loads back with the feed's episodes.
        openList();
        File saved = app.getFileStreamPath(name);
        long hourAgo = System.currentTimeMillis() - 3600 * 1000;
        assertTrue(saved.setLastModified(hourAgo));
        forget(Class.forName(P + family + "_PlaylistManager"), Playlist.class);
        Object[] fresh = load(load);
        assertEquals(P + family + ".PlaylistManager.broadcast.PLAYLIST_LOADED", ((Intent) fresh[0]).getAction());
        assertEquals(PlaylistStatus.FRESH, fresh[1]);
        Playlist loaded = (Playlist) manager("Playlist", Playlist.class);
        assertEquals(episodes.size(), loaded.size());
        assertEquals(episodes.get(0)[0], loaded.getItem(0).uri);

        // With a max age of a minute the file is stale (the screen may have saved it again).
        assertTrue(saved.setLastModified(hourAgo));
        Intent minute = new Intent(load);
        for (String key : load.getExtras().keySet()) {
            if (key.contains("MAX_AGE")) {
                minute.putExtra(key, 60 * 1000L);
            }
        }
        Object[] stale = load(minute);
        assertEquals(P + family + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", ((Intent) stale[0]).getAction());
        assertEquals(PlaylistStatus.STALE.name(), statusOf((Intent) stale[0]));
        assertEquals(PlaylistStatus.STALE, stale[1]);
    }

    @Test
    public void job2EpisodeScreenOpensFromListAndReturns() throws Exception {
        Activity list = openList();
        int last = episodes.size() - 1;
        Activity episode = openEpisode(list, last);
        String[] shown = episodes.get(last);
        assertEquals(shown[1], ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        assertTrue(((TextView) episode.findViewById(R.id.description_text)).getText().toString().contains(shown[2]));
        if (shown[3] != null) {
            assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());
        }
        menu(episode, android.R.id.home);
        assertTrue("Up leaves the episode screen", episode.isFinishing());

        // A screen stopped before its services connect lets go of its binds.
        for (Class<?> screen : new Class<?>[] { list.getClass(), episode.getClass() }) {
            int bound = shadowOf(app).getBoundServiceConnections().size();
            org.robolectric.android.controller.ActivityController<? extends Activity> early =
                    Robolectric.buildActivity(screen.asSubclass(Activity.class), episode.getIntent()).create().start().stop();
            assertEquals(screen.getSimpleName(), bound, shadowOf(app).getBoundServiceConnections().size());
            early.destroy();
            pump();
        }

        // Go to current track opens the episode the service plays.
        shadowOf(app).clearNextStartedActivities();
        play(list, 0);
        menu(list, R.id.goto_current_track);
        Intent current = shadowOf(list).getNextStartedActivity();
        assertEquals(P + family + "_Episode", current.getComponent().getClassName());
        Activity again = Robolectric.buildActivity(Class.forName(P + family + "_Episode").asSubclass(Activity.class), current)
                .setup().get();
        again.onBackPressed();
        assertTrue("Back leaves the episode screen", again.isFinishing());
    }

    @Test
    public void job3PlaybackFollowsTheServiceAndTheModes() throws Exception {
        Activity list = openList();
        click(list, R.id.play);
        runFor(300);
        assertTrue("play with no episode chosen plays the first", audioService.isPlaying());
        int first = audioService.getPlaylist().getCurrentIndex();
        runFor(2000);
        assertTrue(audioService.getCurrentPosition() > 0);
        click(list, R.id.pause);
        pump();
        assertTrue(audioService.isPaused());
        // The list's time text and seek bar show the position the service broadcast on pause,
        // the bar against the episode's length.
        int position = audioService.getCurrentPosition();
        assertEquals(TimeFormatter.formatMillis(position), ((TextView) list.findViewById(R.id.time_current)).getText().toString());
        SeekBar bar = (SeekBar) list.findViewById(R.id.seekbar);
        assertEquals(audioService.getDuration(), bar.getMax());
        assertEquals(position, bar.getProgress());
        if (episodes.size() > 1) {
            click(list, R.id.next);
            runFor(300);
            assertEquals(first + 1, audioService.getPlaylist().getCurrentIndex());
            click(list, R.id.prev);
            runFor(300);
            assertEquals(first, audioService.getPlaylist().getCurrentIndex());
        }
        click(list, R.id.stop);
        pump();
        assertTrue(audioService.isStopped());

        // Repeat all wraps from the last episode to the first; with repeat off it stays. The
        // shuffle menu items turn shuffle on and off; after shuffle off the episodes come in order.
        menu(list, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getPlaylist().repeatMode);
        menu(list, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getPlaylist().shuffleMode);
        menu(list, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService.getPlaylist().shuffleMode);
        int last = episodes.size() - 1;
        audioService.getPlaylist().setCurrentIndex(last);
        click(list, R.id.next);
        runFor(300);
        assertEquals(0, audioService.getPlaylist().getCurrentIndex());
        menu(list, R.id.repeat_mode_off);
        audioService.getPlaylist().setCurrentIndex(last);
        click(list, R.id.next);
        runFor(300);
        assertEquals(last, audioService.getPlaylist().getCurrentIndex());
        // The repeat indicator goes round from off: one track, all tracks, off. The shuffle
        // indicator turns shuffle on and off.
        if (list.findViewById(R.id.indicator_repeat) != null) {
            for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] { Playlist.RepeatMode.ONE_TRACK,
                    Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF }) {
                click(list, R.id.indicator_repeat);
                assertEquals(mode, audioService.getPlaylist().repeatMode);
            }
            click(list, R.id.indicator_shuffle);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getPlaylist().shuffleMode);
            click(list, R.id.indicator_shuffle);
            assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService.getPlaylist().shuffleMode);
        }

        // The episode screen plays, pauses, seeks and rewinds its episode.
        Activity episode = openEpisode(list, 0);
        click(episode, R.id.play);
        runFor(2000);
        assertTrue(audioService.isPlaying());
        assertEquals(0, audioService.getPlaylist().getCurrentIndex());
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() > 0);
        assertNotEquals("0:00", ((TextView) episode.findViewById(R.id.time_current)).getText().toString());
        assertFalse(((TextView) episode.findViewById(R.id.status_text)).getText().toString().isEmpty());
        click(episode, R.id.pause);
        pump();
        assertTrue(audioService.isPaused());
        menu(episode, R.id.rewind);
        assertEquals(0, audioService.getCurrentPosition());
        menu(episode, R.id.stop);
        assertTrue(audioService.isStopped());

        // The episode the stopped service holds opens at the position saved for it, as another
        // episode opens at its own, from the list or with Go to current track; Play keeps it.
        String uri = episodes.get(0)[0];
        cacheService.setProgress2(uri, 50);
        cacheService.setProgress2(episodes.get(last)[0], 50);
        Activity other = openEpisode(list, last);
        int saved = ((SeekBar) other.findViewById(R.id.seekbar)).getProgress();
        assertEquals(saved, ((SeekBar) openEpisode(list, 0).findViewById(R.id.seekbar)).getProgress());
        menu(other, R.id.goto_current_track);
        assertEquals(saved, ((SeekBar) other.findViewById(R.id.seekbar)).getProgress());
        click(other, R.id.play);
        assertEquals(50, cacheService.getDownloadProgress(uri));

        // A list opened anew while its episode plays leaves it playing, and sets the shuffle mode
        // of the playlist the service plays, from the menu and from the indicator.
        click(list, R.id.play);
        runFor(300);
        Activity again = Robolectric.buildActivity(list.getClass()).setup().get();
        pump();
        assertTrue("the list opened anew leaves the episode playing", audioService.isPlaying());
        menu(again, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getPlaylist().shuffleMode);
        if (again.findViewById(R.id.indicator_shuffle) != null) {
            click(again, R.id.indicator_shuffle);
            assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService.getPlaylist().shuffleMode);
        }
    }

    @Test
    public void job3OtherEpisodeEndingKeepsTheShownResumePoint() throws Exception {
        // An episode screen showing a saved position keeps it when the episode the service plays
        // ends, and Play resumes there.
        Activity list = openList();
        int index = remoteFile();
        int last = episodes.size() - 1;
        if (index < 0 || index == last) {
            return;
        }
        Activity played = openEpisode(list, index);
        click(played, R.id.play);
        runFor(2000);
        click(played, R.id.pause);
        pump();
        int saved = cacheService.getDownloadProgress(episodes.get(index)[0]);
        play(list, last);
        Activity episode = openEpisode(list, index);
        runFor(61000);
        assertTrue(audioService.isStopped() && saved > 0);
        assertEquals(saved, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
        click(episode, R.id.play);
        runFor(300);
        assertTrue(audioService.getCurrentPosition() >= saved);
    }

    /** The first episode that is a file on the host, or -1. */
    private int remoteFile() {
        for (int i = 0; i < episodes.size(); i++) {
            String uri = episodes.get(i)[0];
            boolean live = false;
            for (int k = 0; k < files.length; k++) {
                live |= uri.equals(files[k]) && "LIVE_STREAM".equals(types[k]);
            }
            if (uri.startsWith("http") && !live) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void job4DownloadCancelAndDelete() throws Exception {
        Activity list = openList();
        int index = remoteFile();
        if (index < 0) {
            assertFalse("a bundled episode offers no download",
                    contextMenu(list, 0, R.string.audio_context_menu_download));
            return;
        }
        String uri = episodes.get(index)[0];
        assertTrue(contextMenu(list, index, R.string.audio_context_menu_download));
        assertTrue(cacheService.isCached(uri));
        File file = new File(cacheService.getFilePath(uri));
        assertTrue(file.exists());
        assertTrue(texts(row(list, index)).contains(CacheItem.CacheState.DOWNLOADED.getLabel(app)));
        assertTrue(contextMenu(list, index, R.string.audio_context_menu_delete));
        assertFalse(file.exists());
        assertFalse(cacheService.isCached(uri));

        // A slow download is cancelled while it runs: nothing is kept.
        server.put(uri, new byte[64 * 1024], "audio/wav");
        server.setChunkDelayMillis(300);
        assertTrue(contextMenu(list, index, R.string.audio_context_menu_download, false));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.DOWNLOADING, cacheService.getStatus(uri));
        assertTrue(contextMenu(list, index, R.string.audio_context_menu_cancel_download));
        assertFalse(cacheService.isCached(uri));
        assertEquals(CacheItem.CacheState.CANCELLED, cacheService.getStatus(uri));
        server.setChunkDelayMillis(0);
        server.put(uri, wav(), "audio/wav");

        // The episode screen downloads and deletes; download and play plays the stored file. The
        // download keeps the episode's saved position while another episode plays, and the menu
        // then offers Delete.
        int other = index == 0 ? episodes.size() - 1 : 0;
        if (other != index) {
            play(list, other);
            runFor(2000);
        }
        Activity episode = openEpisode(list, index);
        menu(episode, R.id.download);
        assertTrue(cacheService.isCached(uri));
        assertEquals(0, cacheService.getDownloadProgress(uri));
        com.android.internal.view.menu.MenuBuilder options = new com.android.internal.view.menu.MenuBuilder(episode);
        episode.onCreateOptionsMenu(options);
        episode.onPrepareOptionsMenu(options);
        assertTrue("Delete is offered", options.findItem(R.id.delete).isVisible());
        menu(episode, R.id.delete);
        assertFalse(cacheService.isCached(uri));
        assertTrue(contextMenu(list, index, R.string.audio_context_menu_download_and_play));
        runFor(300);
        assertTrue(cacheService.isCached(uri));
        assertTrue(audioService.isPlaying());
        assertTrue(audioService.isPlayingLocalFile());
    }

    @Test
    public void job5ShareSendsTheEpisodeText() throws Exception {
        // The feeds date their episodes in a form the app doesn't read.
        feedDate = "2026-06-0%d 08:00:00";
        episodes.clear();
        for (int i = 0; i < files.length; i++) {
            serve(i);
        }
        Activity list = openList();
        Activity episode = openEpisode(list, 0);
        menu(episode, R.id.share);
        Intent chooser = shadowOf(episode).getNextStartedActivity();
        Intent send = Intent.ACTION_CHOOSER.equals(chooser.getAction())
                ? (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT) : chooser;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(episodes.get(0)[1]));
        // The list shares an episode from its context menu as well.
        if (contextMenu(list, 0, R.string.audio_context_menu_share)) {
            send = shadowOf(list).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(episodes.get(0)[1]));
        }
    }

    @Test
    public void job6TrackInfoShowsTheTagsOrTheStreamStatus() throws Exception {
        Activity list = openList();
        // An asset is read through its file descriptor: every descriptor stands for "asset" here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        int file = -1;
        int live = -1;
        for (int i = episodes.size() - 1; i >= 0; i--) {
            if (isLive(i)) {
                live = i;
            } else {
                file = i;
            }
        }
        if (file >= 0) {
            DataSource source = "ASSET".equals(type(file)) ? DataSource.toDataSource("asset")
                    : DataSource.toDataSource(episodes.get(file)[0], Collections.<String, String>emptyMap());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged Artist");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tagged Album");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
            String text = trackInfo(list, file);
            for (String shown : new String[] { episodes.get(file)[1], episodes.get(file)[2], "Tagged Artist", "Tagged Album", "2024" }) {
                assertTrue(shown + " in " + text, text.contains(shown));
            }
            // Tags that can't be read show the title and none of the tags shown before.
            ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException("no tags"));
            text = trackInfo(list, file);
            assertTrue(text, text.contains(episodes.get(file)[1]));
            assertFalse(text, text.contains("Tagged Artist") || text.contains("Tagged Album"));
        }
        if (live >= 0) {
            String text = trackInfo(list, live);
            assertTrue(text, text.contains(episodes.get(live)[1]));
            assertTrue(text, text.contains(episodes.get(live)[2]));
            assertTrue("the stream's status: " + text, text.contains("Evening programme"));
            // Without the status page the dialog shows the stream's title and no status.
            server.remove(statusPage(episodes.get(live)[0]));
            text = trackInfo(list, live);
            assertTrue(text, text.contains(episodes.get(live)[1]));
            assertFalse(text, text.contains("Evening programme"));
        }
    }

    /**
     * Choose Track info from a row's context menu and give the texts of the dialog it shows.
     * Robolectric's showDialog prepares a dialog only when it creates it, where Android prepares it
     * each time: the screen's dialogs are forgotten first, so they are made and prepared anew.
     */
    private String trackInfo(Activity list, int index) throws Exception {
        Field dialogs = org.robolectric.shadows.ShadowActivity.class.getDeclaredField("dialogForId");
        dialogs.setAccessible(true);
        ((Map<?, ?>) dialogs.get(shadowOf(list))).clear();
        assertTrue(contextMenu(list, index, R.string.audio_context_menu_track_info));
        runFor(100);
        android.app.Dialog dialog = null;
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            dialog = shown.isShowing() && !(shown instanceof android.app.ProgressDialog) ? shown : dialog;
        }
        assertNotNull("the track info dialog", dialog);
        return texts(dialog.getWindow().getDecorView());
    }

    /** The track type of an episode: its arrays' entry, or a feed's remote file. */
    private String type(int episode) {
        for (int k = 0; k < files.length; k++) {
            if (files[k].equals(episodes.get(episode)[0])) {
                return types[k];
            }
        }
        return "REMOTE_FILE";
    }

    private boolean isLive(int episode) {
        return "LIVE_STREAM".equals(type(episode));
    }

    @Test
    public void job7PreferencesSetTheDefaultPlayMode() throws Exception {
        Activity list = openList();
        menu(list, R.id.preferences);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), intent.getComponent().getClassName());
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
        android.support.v7.preference.PreferenceFragmentCompat fragment = (android.support.v7.preference.PreferenceFragmentCompat)
                preferences.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ((android.support.v7.preference.ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE")).setValue(PlayerType.DOWNLOAD.name());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(app));
        int index = remoteFile();
        if (index < 0) {
            return;
        }
        // In download mode the episode screen's play downloads the episode first, then plays it.
        Activity episode = openEpisode(list, index);
        click(episode, R.id.play);
        runFor(300);
        assertTrue(cacheService.isCached(episodes.get(index)[0]));
        // Play downloads the episode and doesn't stream it; played again, it plays the stored file.
        assertFalse(audioService.isStreaming());
        click(episode, R.id.play);
        runFor(300);
        assertTrue(audioService.isPlaying());
        assertTrue(audioService.isPlayingLocalFile());
    }
}
