/*
 * Parses and holds the status a SHOUTcast server gives on its 7.html page. parse takes the comma
 * list out of the page body, requires seven parts and converts the first six to ints. The
 * constructor stores the values with a title that is never null. The shared EMPTY instance, handed
 * out by empty(), stands for unknown details.
 */
package com.mivorio.dev381207.app648057;

/**
 * A live stream's status as its SHOUTcast server reports it on /7.html: one line of seven values,
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
public class StreamInfo {

    /** The one "no stream details" value; the screens compare it by identity. */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    /** Listeners connected now. */
    public final int currentListeners;

    /** 0 when the source is offline, anything else when it is online. */
    public final int status;

    /** Most listeners at once since the server started. */
    public final int peakListeners;
    /** Listener slots of the server. */
    public final int maxListeners;

    /** Distinct listeners connected now. */
    public final int uniqueListeners;

    /** Bitrate in kbit/s. */
    public final int bitrate;

    /** Title of the song playing now, never null. */
    private final String songTitle;

    StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * Reads the seven values of a /7.html page. The values are the text of the body element (or of
     * the whole page when it has none); the song title is the rest after the sixth comma, so it
     * may hold commas itself.
     *
     * @return the values, or null when the page doesn't hold them
     */
    static StreamInfo parse(String page) {
        String text = page;
        // Tags are searched in a lower-cased copy, so <BODY> matches too; the text itself is cut
        // from the original page.
        String lower = page.toLowerCase(java.util.Locale.US);
        int body = lower.indexOf("<body");
        if (body >= 0) {
            // start lies just past the '>' of the body tag; with no '>' at all, indexOf gives -1
            // and start becomes 0.
            int start = lower.indexOf('>', body) + 1;
            int end = lower.indexOf("</body>", start);
            // Without a closing </body>, the text runs to the end of the page.
            text = page.substring(start, end >= 0 ? end : page.length());
        }
        // The limit of 7 leaves every comma after the sixth in the title, e.g.
        // "5,1,9,100,4,128,Artist, Song" gives the title "Artist, Song".
        String[] values = text.trim().split(",", 7);
        if (values.length != 7) {
            return null;
        }
        try {
            return new StreamInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            // A part that is not an int, an empty one for example, rejects the whole page.
            return null;
        }
    }

    /** The value that stands for "no stream details". */
    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
