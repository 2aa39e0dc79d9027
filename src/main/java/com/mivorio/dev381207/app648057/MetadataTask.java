/*
 * Asks the server behind a stream URI for its /7.html status page and turns that page into a
 * StreamInfo. doInBackground returns either that StreamInfo or one of three negative Integer
 * codes, and onPostExecute expects exactly those two kinds. The uri field is set in doInBackground
 * so that the error callback can name the stream that failed.
 */
package com.mivorio.dev381207.app648057;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Gets a live stream's status: fetches /7.html from the stream's host and port and reads its
 * seven values into a {@link StreamInfo}. Executed with the stream URI.
 */
final class MetadataTask extends TrackInfoTask {

    /** The page is there but doesn't hold the seven values. */
    private static final int BAD_HTML = -1;
    /** The server could not be reached or read; worth trying again later. */
    private static final int NOT_REACHED = -2;
    /** The server has no 7.html page. */
    private static final int NO_HTML = -3;

    /**
     * Gets exactly one onResult per run: the parsed info, or an empty StreamInfo after onError.
     */
    private final StreamInfoDownloader.DownloadListener listener;

    /** The stream URI asked for, given back with an error. */
    private String uri;

    MetadataTask(StreamInfoDownloader.DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * @return the StreamInfo, or the error code as an Integer
     */
    @Override
    protected Object doInBackground(Object... params) {
        // Kept in a field because onPostExecute has no other way to know which stream an error
        // belongs to.
        uri = (String) params[0];
        URLConnection connection = null;
        try {
            connection = new URL(new URL(uri), "/7.html").openConnection();
            // A scheme other than HTTP(S), such as file, yields a different connection type and is
            // treated as having no page.
            if (!(connection instanceof HttpURLConnection)) {
                return NO_HTML;
            }
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            // A SHOUTcast server sends the page only to a browser; anyone else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            // Reading the content type opens the connection, so an unreachable host fails here
            // with an IOException and ends as NOT_REACHED.
            String type = connection.getContentType();
            if (((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK
                    || type == null || !type.startsWith("text/")) {
                return NO_HTML;
            }
            String page = read(connection.getInputStream(), charset(type));
            // A page of only whitespace counts as missing rather than badly formed.
            if (page.trim().length() == 0) {
                return NO_HTML;
            }
            StreamInfo info = StreamInfo.parse(page);
            // The cast makes both branches references, so the int code is boxed to an Integer that
            // onPostExecute can test for.
            return info != null ? info : (Object) BAD_HTML;
        } catch (MalformedURLException e) {
            return NO_HTML;
        } catch (IOException e) {
            return NOT_REACHED;
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // The error path still sends an empty StreamInfo after onError, so a listener that only
        // shows results is always updated.
        if (result instanceof StreamInfo) {
            listener.onResult((StreamInfo) result);
        } else {
            listener.onError(uri, (Integer) result);
            listener.onResult(StreamInfo.empty());
        }
    }

    /** The charset named in a content type, else HTTP's default for text. */
    private static String charset(String contentType) {
        // The search runs on a lowercased copy so "Charset=" also matches, while the name is cut
        // from the original string. For "text/html; charset=\"UTF-8\"; x=y" the text after the 8
        // characters of "charset=" is split at ';', trimmed and unquoted, giving UTF-8.
        int at = contentType.toLowerCase(java.util.Locale.US).indexOf("charset=");
        if (at < 0) {
            return "ISO-8859-1";
        }
        return contentType.substring(at + 8).split(";")[0].trim().replace("\"", "");
    }

    /**
     * Reads to end of stream and always closes it, even when reading fails.
     */
    private static String read(InputStream in, String charset) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // An unknown charset name throws UnsupportedEncodingException, an IOException, which
            // doInBackground reports as NOT_REACHED.
            return out.toString(charset);
        } finally {
            in.close();
        }
    }
}
