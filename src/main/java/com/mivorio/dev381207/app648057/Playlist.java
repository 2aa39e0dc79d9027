/*
 * Playback order model plus its two producers. next() and previous() build an index order with
 * getOrder() and find currentIndex in it with positionOf(), so sequential and shuffled walks share
 * one code path. PlaylistBuilder collects AudioItems either straight from resource arrays or by
 * downloading RSS feeds on a worker thread, and its volatile flags let cancel() on another thread
 * stop the download and make build() return null. PlaylistLoader turns a playlist into JSON with
 * toJson() for save(), and back with getPlaylist(), which must follow a load() that left the
 * parsed JSON in place.
 */
package com.mivorio.dev381207.app648057;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of AudioItems with a current index, the podcast's metadata, and the repeat and
 * shuffle modes that decide where next() and previous() go.
 * A PlaylistBuilder makes it, from the resource arrays or by expanding feeds; a PlaylistLoader
 * saves it to and loads it from a JSON file in the app's files directory.
 */
public class Playlist {

    /** Repeat mode; saved by name() and read back with valueOf. */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** Order in which next() and previous() walk the items. */
    public enum ShuffleMode {
        /**
         * In SHUFFLE mode next and previous walk shuffleOrder; in SEQUENTIAL mode they walk the
         * plain index order.
         */
        SEQUENTIAL,
        SHUFFLE
    }

    /** Where a playlist came from. */
    public enum PlaylistOrigin {
        /**
         * Written to the JSON file by name and read back with valueOf; a name not in this enum
         * makes getPlaylist throw.
         */
        MANUAL
    }

    /** Why the current index moves: the user asked, or the current track ended. */
    public enum AdvanceMode {
        /**
         * Only next() looks at this value, and only together with ONE_TRACK.
         */
        MANUAL,
        AUTOMATIC
    }

    /** e.g. "PodcastNNNNN/podcast_playlist_648057_381207_NNNNN" */
    public String id;
    /**
     * May be replaced by a feed's channel title while the builder expands, if it was empty.
     */
    public String title;
    public String author;
    public String imageUrl;
    public String description;
    public String link;
    /** asset folder: an asset's path is folder + "/" + uri */
    public String folder;
    /** full class name of the episode activity that shows this playlist's items */
    public String activityClassName;
    /** a part of the episode activity's class name, never null or empty */
    public String activityTag;
    /**
     * These defaults are what a loaded playlist keeps, because the JSON file stores origin but not
     * the repeat or shuffle mode.
     */
    public PlaylistOrigin origin = PlaylistOrigin.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** the player's state for this playlist, written by AudioService; never null */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The list given to the constructor is kept as is, not copied; build() hands in its own fresh
     * list.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track; getPlaylist also resets a saved index that is out of range to -1.
     */
    private int currentIndex = -1;
    /** shuffled order of the indexes, made when next/previous first walk in SHUFFLE mode */
    private int[] shuffleOrder;

    /**
     * Package-private: instances come from PlaylistBuilder.build() or
     * PlaylistLoader.getPlaylist().
     */
    Playlist(final List<AudioItem> items) {
        this.items = items;
    }

    /**
     * Hook called before a screen compares its playlist with the service's; nothing needs doing.
     */
    public static void prepare() {
    }

    /**
     * Tell from the resource arrays alone, without I/O, whether a playlist has feeds to expand.
     *
     * @param context Context for the resources
     * @param typesResId array of TrackType names
     * @param filesResId array of files/URLs
     * @return true if some entry is of an expandable type and has a file or URL
     */
    public static boolean isExpandable(final Context context, final int typesResId, final int filesResId) {
        // The loop stops at the shorter array, so a type without a matching file entry is never
        // checked.
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesResId);
        final String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            final AudioItem.TrackType type = parseType(types[i]);
            // A blank or whitespace-only file entry does not count, even for an expandable type.
            if (type != null && type.isExpandable() && files[i] != null && files[i].trim().length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Trims the name first, so " REMOTE_FILE " parses; null or an unknown name gives null, which
     * callers treat as "skip this entry".
     */
    private static AudioItem.TrackType parseType(final String name) {
        try {
            return name == null ? null : AudioItem.TrackType.valueOf(name.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public int size() {
        return items.size();
    }

    /**
     * @return the item at index, or null if the index is out of range
     */
    public AudioItem getItem(final int index) {
        // Any index outside 0..size-1, including -1, gives null rather than an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * @return the uri of the item at index, or null if the index is out of range
     */
    public String getUri(final int index) {
        final AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * @return the current index, -1 if there is no current track
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * There is no range check; an out-of-range index makes getCurrentItem return null and makes
     * next or previous start again at the first position of the order.
     */
    public void setCurrentIndex(final int index) {
        currentIndex = index;
    }

    /**
     * @return the current item, or null if there is none
     */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(final int index) {
        return index == currentIndex;
    }

    /**
     * @return index of the first item that is item or equals it, -1 if none
     */
    public int indexOf(final AudioItem item) {
        // Uses List.indexOf, so AudioItem's equals decides what counts as a match.
        return item == null ? -1 : items.indexOf(item);
    }

    /**
     * @return index of the first item whose uri equals uri, -1 if none
     */
    public int indexOfUri(final String uri) {
        // Returns the first match when several items share a uri; a null uri never matches.
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * @return true if other is the same logical playlist, i.e. has the same id
     */
    public boolean isSamePlaylist(final Playlist other) {
        // A playlist with a null id is never the same as another, not even one with a null id too.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * @return true if other is this very instance
     */
    public boolean sameAs(final Object other) {
        return other == this;
    }

    /**
     * Move the current index forward. With no current track the first one becomes current.
     * At the end it wraps to the start with ALL_TRACKS and stays otherwise. An AUTOMATIC advance
     * with ONE_TRACK keeps the current track. In SHUFFLE mode the walk follows a shuffled order.
     */
    public void next(final AdvanceMode mode) {
        // Example with 3 items in SEQUENTIAL order and current index 2: position 2 has no
        // successor, so ALL_TRACKS moves to 0 and OFF or ONE_TRACK leave it at 2.
        final int count = items.size();
        if (count == 0) {
            return;
        }
        // Only an automatic advance is held by ONE_TRACK; a manual next still moves on, and with
        // no valid current track this case does not apply.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        // In SHUFFLE mode this may make a new shuffled order, so the walk can change when shuffle
        // has just been turned on or the size has changed.
        final int[] order = getOrder();
        // -1 when currentIndex is -1 or out of range, which starts the walk at the first position
        // of the order.
        final int position = positionOf(order, currentIndex);
        if (position < 0) {
            // In SHUFFLE mode the first track is the first shuffled index, not necessarily item 0.
            currentIndex = order[0];
        } else if (position + 1 < count) {
            currentIndex = order[position + 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[0];
        }
    }

    /**
     * Move the current index back. With no current track the first one becomes current.
     * At the start it wraps to the end with ALL_TRACKS and stays otherwise.
     */
    public void previous() {
        // previous() takes no AdvanceMode, so ONE_TRACK never holds it in place.
        final int count = items.size();
        if (count == 0) {
            return;
        }
        final int[] order = getOrder();
        final int position = positionOf(order, currentIndex);
        // With no current track this goes to the first position of the order, not the last, just
        // as next() does.
        if (position < 0) {
            currentIndex = order[0];
        } else if (position > 0) {
            currentIndex = order[position - 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // Example with 3 items in SEQUENTIAL order at index 0: ALL_TRACKS goes to 2; OFF and
            // ONE_TRACK stay at 0.
            currentIndex = order[count - 1];
        }
    }

    /**
     * @return the order of the indexes next() and previous() walk: sequential, or the shuffled
     * order, made anew when shuffle has just been turned on or the size changed
     */
    private int[] getOrder() {
        final int count = items.size();
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The shuffled order is kept across calls while the size stays the same, so next and
            // previous retrace the same sequence; adding or removing items reshuffles.
            if (shuffleOrder == null || shuffleOrder.length != count) {
                final List<Integer> indexes = new ArrayList<Integer>(count);
                for (int i = 0; i < count; i++) {
                    indexes.add(i);
                }
                // A new unseeded Random each time, so each reshuffle gives a different order.
                Collections.shuffle(indexes, new Random());
                shuffleOrder = new int[count];
                for (int i = 0; i < count; i++) {
                    shuffleOrder[i] = indexes.get(i);
                }
            }
            return shuffleOrder;
        }
        // Dropping the old order here means that turning shuffle back on later always reshuffles.
        shuffleOrder = null;
        // A new identity order is built on every call in sequential mode; nothing is cached.
        final int[] order = new int[count];
        for (int i = 0; i < count; i++) {
            order[i] = i;
        }
        return order;
    }

    /**
     * Linear search; -1 when the index is absent from the order, such as -1 itself.
     */
    private static int positionOf(final int[] order, final int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes a Playlist. On a screen (UI thread) it reads the four track arrays and makes one item
     * per entry, with no I/O. In a playlist manager (worker thread) it expands: each podcast-feed
     * entry is downloaded and its episodes become items, and the feed's channel fields go onto
     * the playlist. Expanding can be cancelled from another thread.
     */
    public static class PlaylistBuilder {

        /**
         * 30 s to connect and 60 s between reads for each feed download.
         */
        private static final int CONNECT_TIMEOUT_MILLIS = 30000;
        private static final int READ_TIMEOUT_MILLIS = 60000;

        /**
         * PENDING until the worker-thread addTracks starts; the resource-array addTracks never
         * changes it.
         */
        private enum BuildState { PENDING, RUNNING, DONE, FAILED }

        /** becomes Playlist.id */
        public String id;
        public String title;
        public String author;
        public String imageUrl;
        public String description;
        public String link;
        public PlaylistOrigin origin = PlaylistOrigin.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** becomes Playlist.activityClassName */
        public String detailActivityClassName;

        /**
         * Collects items over every addTracks call; build() copies it, so later additions don't
         * reach a built playlist.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile, so isRunning and isPending called on another thread see the worker's latest
         * state.
         */
        private volatile BuildState buildState = BuildState.PENDING;
        /**
         * Set by cancel() on another thread and checked in the loops of addTracks and parseFeed.
         */
        private volatile boolean cancelled;
        /**
         * The download in progress, published so cancel() can disconnect it; null between
         * downloads.
         */
        private volatile HttpURLConnection connection;

        /**
         * A builder for a screen; set the id and the other fields, add tracks from the resource
         * arrays, then build().
         *
         * @param context not kept
         */
        public PlaylistBuilder(final Context context) {
        }

        /**
         * A builder that expands the playlist with the given id and title.
         */
        public PlaylistBuilder(final String id, final String title) {
            // Only id and title are set; the other fields are filled later by the caller or by the
            // feeds.
            this.id = id;
            this.title = title;
        }

        /**
         * Add one item per entry of the four arrays, reading resources only. Feed entries need
         * downloading and are left for the playlist manager to expand.
         *
         * @return this builder
         */
        public PlaylistBuilder addTracks(final Context context, final int filesResId, final int titlesResId,
                final int descriptionsResId, final int typesResId) {
            // Reads resources only, so it is fit for the UI thread.
            final Resources resources = context.getResources();
            final String[] files = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] types = resources.getStringArray(typesResId);
            // The files array sets the count; a shorter titles, descriptions or types array gives
            // null for its missing entries.
            for (int i = 0; i < files.length; i++) {
                final AudioItem.TrackType type = parseType(entry(types, i));
                // Feed entries and entries of an unknown or missing type are both left out here.
                if (type != null && !type.isExpandable()) {
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                }
            }
            return this;
        }

        /**
         * Add the entries of the four arrays, downloading each feed entry and adding its
         * episodes. Runs on a worker thread. A feed that can't be read makes build() return null.
         *
         * @return this builder
         */
        public PlaylistBuilder addTracks(final String[] files, final String[] titles, final String[] descriptions,
                final String[] types) {
            // A builder cancelled before the work starts returns without touching its state.
            if (cancelled) {
                return this;
            }
            buildState = BuildState.RUNNING;
            try {
                // Cancellation is checked before each entry, so entries not yet reached are never
                // downloaded.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    final AudioItem.TrackType type = parseType(entry(types, i));
                    // Entries with no usable type or a blank file are skipped without failing the
                    // build.
                    if (type == null || files[i] == null || files[i].trim().length() == 0) {
                        continue;
                    }
                    if (type.isExpandable()) {
                        // The URL is trimmed before use, while non-feed files below are stored
                        // exactly as given.
                        expandFeed(files[i].trim(), entry(titles, i), entry(descriptions, i));
                    } else {
                        items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                    }
                }
                // Set even when the loop ended by cancellation; build() checks the cancelled flag
                // itself.
                buildState = BuildState.DONE;
            } catch (IOException e) {
                e.printStackTrace();
                buildState = BuildState.FAILED;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                buildState = BuildState.FAILED;
            }
            return this;
        }

        /**
         * @return the playlist, or null if expanding failed or was cancelled
         */
        public Playlist build() {
            // A cancelled or failed expansion yields no playlist at all, never a partial one.
            if (cancelled || buildState == BuildState.FAILED) {
                return null;
            }
            // The copy decouples the playlist from this builder's list.
            final Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.link = link;
            playlist.origin = origin;
            // Null modes fall back to the defaults, so the playlist's mode fields are never null.
            playlist.shuffleMode = shuffleMode == null ? ShuffleMode.SEQUENTIAL : shuffleMode;
            playlist.repeatMode = repeatMode == null ? RepeatMode.OFF : repeatMode;
            playlist.activityClassName = detailActivityClassName;
            // For id "Pod/list" and class name "a.b.EpisodeActivity", folder becomes "Pod" and
            // activityTag "EpisodeActivity".
            playlist.folder = folderOf(id);
            playlist.activityTag = tagOf(detailActivityClassName, playlist.folder, id);
            return playlist;
        }

        /**
         * Stop expanding: the download in progress is disconnected and build() returns null.
         */
        public void cancel() {
            // The flag is set before the disconnect so that expandFeed, when the broken read
            // throws, sees the cancellation and swallows the exception.
            cancelled = true;
            // Copied to a local because the worker may set the field to null between the check and
            // the disconnect.
            final HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * @return true while tracks are being added
         */
        public boolean isRunning() {
            // A cancelled builder is never running, whatever its state field says.
            return buildState == BuildState.RUNNING && !cancelled;
        }

        /**
         * @return true before any expanding has begun
         */
        public boolean isPending() {
            return buildState == BuildState.PENDING && !cancelled;
        }

        private static String entry(final String[] array, final int index) {
            // Null for a missing array or an index past its end, so parallel arrays of different
            // lengths are tolerated.
            return array != null && index < array.length ? array[index] : null;
        }

        /**
         * Download a feed and add its episodes; the channel's fields replace the copied ones.
         */
        private void expandFeed(final String feedUrl, final String fallbackTitle, final String fallbackDescription)
                throws IOException, XmlPullParserException {
            final HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Published before connecting, so a cancel() during connect can reach this download.
            connection = conn;
            try {
                conn.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                conn.setReadTimeout(READ_TIMEOUT_MILLIS);
                // Redirects are followed by HttpURLConnection only within the same protocol.
                conn.setInstanceFollowRedirects(true);
                // This call opens the connection and reads the headers; a refused host throws
                // here.
                final int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    // Any status other than 200 is a failure, which addTracks records as FAILED.
                    throw new IOException("HTTP " + code + " for " + feedUrl);
                }
                final InputStream in = conn.getInputStream();
                try {
                    parseFeed(in, fallbackTitle, fallbackDescription);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // After cancel() the broken read returns normally, so no FAILED state hides the
                // cancellation.
                if (cancelled) {
                    return; // the disconnect of cancel() broke the read
                }
                throw e;
            } catch (RuntimeException e) {
                if (cancelled) {
                    return; // a disconnect while the response headers are read may fail this way
                }
                throw e;
            } finally {
                // Cleared before disconnecting, so a later cancel() cannot reach a finished
                // connection.
                connection = null;
                conn.disconnect();
            }
        }

        /**
         * Read an RSS document: each item with an enclosure becomes a REMOTE_FILE AudioItem.
         */
        private void parseFeed(final InputStream in, final String fallbackTitle, final String fallbackDescription)
                throws IOException, XmlPullParserException {
            // A pull parser reads the feed element by element without building a document tree.
            final XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, prefixed names such as "itunes:image" come back exactly as
            // written and are matched as plain strings.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser take the encoding from the XML declaration.
            parser.setInput(in, null);
            String channelTitle = null;
            String channelAuthor = null;
            String channelImage = null;
            String channelDescription = null;
            String channelLink = null;
            final List<AudioItem> episodes = new ArrayList<AudioItem>();
            // Non-null exactly while inside an <item>, which decides whether a tag goes to the
            // episode or to the channel.
            AudioItem episode = null;
            boolean inImage = false;
            int event = parser.getEventType();
            // Cancellation is checked before each parse event, so a cancel stops parsing mid-feed.
            while (event != XmlPullParser.END_DOCUMENT && !cancelled) {
                if (event == XmlPullParser.START_TAG) {
                    final String name = parser.getName();
                    if ("item".equals(name)) {
                        episode = new AudioItem();
                        episode.type = AudioItem.TrackType.REMOTE_FILE;
                    } else if ("image".equals(name) && episode == null) {
                        inImage = true;
                    } else if ("enclosure".equals(name) && episode != null) {
                        episode.uri = parser.getAttributeValue(null, "url");
                    } else if ("itunes:image".equals(name) && episode == null && channelImage == null) {
                        channelImage = parser.getAttributeValue(null, "href");
                    } else if (episode != null) {
                        if ("title".equals(name)) {
                            episode.title = text(parser);
                        } else if ("description".equals(name)) {
                            episode.description = text(parser);
                        } else if ("pubDate".equals(name)) {
                            episode.date = text(parser);
                        } else if ("itunes:author".equals(name) || "author".equals(name)) {
                            episode.artist = text(parser);
                        } else if ("itunes:duration".equals(name)) {
                            episode.duration = parseDuration(text(parser));
                        }
                    } else if (inImage) {
                        if ("url".equals(name)) {
                            channelImage = text(parser);
                        }
                    } else if ("title".equals(name)) {
                        // Each channel-level title overwrites the one before, so the last one in
                        // the feed wins.
                        channelTitle = text(parser);
                    } else if ("description".equals(name)) {
                        channelDescription = text(parser);
                    } else if ("link".equals(name)) {
                        channelLink = text(parser);
                    } else if ("itunes:author".equals(name) || "author".equals(name)) {
                        channelAuthor = text(parser);
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    final String name = parser.getName();
                    // An item without a non-empty enclosure url is dropped, since there would be
                    // nothing to play.
                    if ("item".equals(name) && episode != null) {
                        if (episode.uri != null && episode.uri.length() > 0) {
                            episodes.add(episode);
                        }
                        episode = null;
                    } else if ("image".equals(name)) {
                        inImage = false;
                    }
                }
                event = parser.next();
            }
            // A cancelled parse adds no episodes and leaves the builder's fields as they were.
            if (cancelled) {
                return;
            }
            // The channel title wins over the title from the resource array; every episode of this
            // feed shares it as album.
            final String album = channelTitle != null ? channelTitle : fallbackTitle;
            for (final AudioItem item : episodes) {
                item.album = album;
                // An episode's own author is kept; only a missing one takes the channel's author.
                if (item.artist == null) {
                    item.artist = channelAuthor;
                }
            }
            items.addAll(episodes);
            // The builder's title is replaced only when it is empty, so a title set by the caller
            // stays.
            if (title == null || title.length() == 0) {
                title = album;
            }
            // The channel's fields overwrite the builder's, so with several feeds the last feed's
            // channel wins.
            author = channelAuthor != null ? channelAuthor : author;
            imageUrl = channelImage != null ? channelImage : imageUrl;
            // Description order: the channel's description, then the one already set, then the
            // entry's description from the arrays.
            description = channelDescription != null ? channelDescription
                    : (description != null ? description : fallbackDescription);
            link = channelLink != null ? channelLink : link;
        }

        private static String text(final XmlPullParser parser) throws IOException, XmlPullParserException {
            // nextText reads a text-only element and leaves the parser on its end tag, so the main
            // loop carries on after the element; an element with child tags throws
            // XmlPullParserException.
            final String result = parser.nextText();
            return result == null ? null : result.trim();
        }

        /**
         * @param text seconds, "MM:SS" or "HH:MM:SS"
         * @return seconds, 0 if the text is not a duration
         */
        static int parseDuration(final String text) {
            // Each part shifts the total by a factor of 60: "1:02:03" gives ((1*60)+2)*60+3 =
            // 3723, and "75" gives 75.
            if (text == null) {
                return 0;
            }
            int seconds = 0;
            try {
                for (final String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                // Any non-numeric part, including the empty text that "" or "1::2" produce, makes
                // the whole duration 0.
                return 0;
            }
            return seconds;
        }

        /**
         * @return the part of the id before '/', the asset folder; null if the id has none
         */
        private static String folderOf(final String id) {
            // Folder and tag both depend on the id, so a null id leaves the folder null.
            if (id == null) {
                return null;
            }
            final int slash = id.indexOf('/');
            // slash > 0 means an id that starts with '/' has no folder; "Pod/list" gives "Pod".
            return slash > 0 ? id.substring(0, slash) : null;
        }

        /**
         * @return the simple name of the episode class, else the folder, else the id
         */
        private static String tagOf(final String className, final String folder, final String id) {
            // "a.b.EpisodeActivity" gives "EpisodeActivity"; a name without a dot is returned
            // whole.
            if (className != null && className.length() > 0) {
                return className.substring(className.lastIndexOf('.') + 1);
            }
            if (folder != null && folder.length() > 0) {
                return folder;
            }
            // The class name of Playlist is the last fallback, so the tag is never null or empty.
            return id != null && id.length() > 0 ? id : Playlist.class.getName();
        }
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's files directory.
     * The main thread may set state to CANCELLED (or STOPPING) to stop a load.
     */
    public static class PlaylistLoader {

        /**
         * CANCELLED and STOPPING are set from the main thread; the other states are set by load
         * and save.
         */
        public enum LoaderState {
            PENDING,
            LOADING,
            SAVING,
            DONE,
            FAILED,
            CANCELLED,
            STOPPING
        }

        /**
         * Volatile so the worker sees a cancel made on the main thread between chunks.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** the loaded file's last-modified time, epoch milliseconds */
        public long timestamp;

        /**
         * Null for a loader; save() requires it to be set.
         */
        private final Playlist playlist;
        /**
         * Parsed by load() and kept for getPlaylist(); stays null until a load reads the whole
         * file.
         */
        private JSONObject json;

        /** A loader, to load(). */
        public PlaylistLoader() {
            this.playlist = null;
        }

        /** A saver, to save() the given playlist. */
        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Read the playlist file. On return, unless cancelled, getPlaylist() makes the playlist.
         *
         * @param context Context for the files directory
         * @param name file name without directory
         * @throws FileNotFoundException if the file does not exist
         * @throws IOException if it can't be read or is not a playlist
         */
        public void load(final Context context, final String name) throws IOException {
            // A load cancelled before it starts returns with the state unchanged and no JSON read.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.LOADING;
            // Used only for the last-modified time; the bytes come through openFileInput.
            final File file = context.getFileStreamPath(name);
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final InputStream in;
            try {
                in = context.openFileInput(name);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so a missing file also ends in FAILED.
                state = LoaderState.FAILED;
                throw e;
            }
            try {
                // The timestamp is set before reading, so it is set even when the read is
                // cancelled.
                timestamp = file.lastModified();
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Cancellation is checked after each 8 KB read; returning early leaves json
                    // unset, so getPlaylist gives null.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } finally {
                // The stream is closed on every path, including the early return on cancel.
                in.close();
            }
            try {
                // UTF-8 matches the encoding save() writes.
                json = new JSONObject(bytes.toString("UTF-8"));
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // Malformed JSON surfaces as an IOException, like a read error.
                throw new IOException("Not a playlist: " + name, e);
            }
            // A cancel that arrives while the JSON is parsed keeps its state rather than being
            // overwritten by DONE.
            if (!isCancelled()) {
                state = LoaderState.DONE;
            }
        }

        /**
         * @return the playlist read by load(), or null if nothing was read
         * @throws IOException if the data read is not a playlist
         */
        public Playlist getPlaylist(final Context context) throws IOException {
            // Null when load() never read the whole file, for example after a cancel.
            if (json == null) {
                return null;
            }
            try {
                // A file without an "items" array fails with a JSONException, reported as "Not a
                // playlist".
                final JSONArray array = json.getJSONArray("items");
                final List<AudioItem> items = new ArrayList<AudioItem>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject object = array.getJSONObject(i);
                    final AudioItem item = new AudioItem();
                    item.uri = string(object, "uri");
                    item.title = string(object, "title");
                    item.description = string(object, "description");
                    item.album = string(object, "album");
                    item.artist = string(object, "artist");
                    item.date = string(object, "date");
                    // Missing durations read as 0, the same value parseDuration gives for bad
                    // text.
                    item.duration = object.optInt("duration", 0);
                    // An unknown type name leaves the item's type null instead of failing the
                    // load.
                    item.type = parseType(string(object, "type"));
                    items.add(item);
                }
                final Playlist result = new Playlist(items);
                result.id = string(json, "id");
                result.title = string(json, "title");
                result.author = string(json, "author");
                result.imageUrl = string(json, "imageUrl");
                result.description = string(json, "description");
                result.link = string(json, "link");
                result.folder = string(json, "folder");
                result.activityClassName = string(json, "activityClassName");
                result.activityTag = string(json, "activityTag");
                final String origin = string(json, "origin");
                if (origin != null) {
                    // An origin name not in PlaylistOrigin throws IllegalArgumentException, turned
                    // into IOException below.
                    result.origin = PlaylistOrigin.valueOf(origin);
                }
                // A saved index of 5 in a 3-item file resets to -1, so the loaded playlist never
                // points past its items.
                final int index = json.optInt("currentIndex", -1);
                result.currentIndex = result.isValidIndex(index) ? index : -1;
                return result;
            } catch (JSONException e) {
                throw new IOException("Not a playlist", e);
            } catch (IllegalArgumentException e) {
                throw new IOException("Not a playlist", e);
            }
        }

        /**
         * Write the playlist given to the constructor.
         *
         * @param context Context for the files directory
         * @param name file name without directory
         * @throws IOException if there is no playlist or the file can't be written
         */
        public void save(final Context context, final String name) throws IOException {
            // A loader made with the no-argument constructor cannot save.
            if (playlist == null) {
                throw new IOException("No playlist to save");
            }
            state = LoaderState.SAVING;
            final byte[] data;
            try {
                // The whole playlist is serialized before the file is opened, so a JSON error
                // leaves the existing file untouched.
                data = toJson(playlist).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Playlist can't be written", e);
            }
            // MODE_PRIVATE replaces any existing file with this content.
            final OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } finally {
                // Closed on every path; the state becomes DONE only after the write and close
                // succeed.
                out.close();
            }
            state = LoaderState.DONE;
        }

        /**
         * @return true if the main thread stopped the work
         */
        public boolean isCancelled() {
            // STOPPING counts as cancelled as well.
            return state == LoaderState.CANCELLED || state == LoaderState.STOPPING;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * @return true while loading or saving
         */
        public boolean isRunning() {
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }

        /**
         * @return true before load or save has begun
         */
        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        private static String string(final JSONObject object, final String key) {
            // isNull is true for a missing key and for a JSON null, so both read as Java null;
            // toJson's null values come back as null rather than the text "null".
            return object.isNull(key) ? null : object.optString(key, null);
        }

        private static JSONObject toJson(final Playlist playlist) throws JSONException {
            final JSONObject result = new JSONObject();
            result.put("id", playlist.id);
            result.put("title", playlist.title);
            result.put("author", playlist.author);
            result.put("imageUrl", playlist.imageUrl);
            result.put("description", playlist.description);
            result.put("link", playlist.link);
            result.put("folder", playlist.folder);
            result.put("activityClassName", playlist.activityClassName);
            result.put("activityTag", playlist.activityTag);
            // Written by name so getPlaylist can restore it with valueOf.
            result.put("origin", playlist.origin == null ? null : playlist.origin.name());
            result.put("currentIndex", playlist.currentIndex);
            final JSONArray array = new JSONArray();
            // items is private to Playlist but reachable here because PlaylistLoader is nested in
            // it.
            for (final AudioItem item : playlist.items) {
                final JSONObject object = new JSONObject();
                object.put("uri", item.uri);
                object.put("title", item.title);
                object.put("description", item.description);
                object.put("type", item.type == null ? null : item.type.name());
                object.put("album", item.album);
                object.put("artist", item.artist);
                object.put("date", item.date);
                object.put("duration", item.duration);
                array.put(object);
            }
            result.put("items", array);
            return result;
        }
    }
}
