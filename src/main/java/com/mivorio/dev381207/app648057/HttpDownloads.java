/*
 * Wraps HttpURLConnection for downloads. openConnection handles redirects and turns error codes
 * into exceptions, hasUnacceptableContentType lets a caller reject a response by media type, and
 * downloadToFile streams the body. The expected order is open, optionally check the type, then
 * download. downloadToFile always disconnects the connection it is given, and progress, chunk size
 * and cancellation all pass through DownloadListener.
 */
package com.mivorio.dev381207.app648057;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * Plain HTTP downloads for FileDownloader: open a connection, check its content type, and copy the
 * body to a file in chunks, reporting progress to a listener that can cancel.
 */
public final class HttpDownloads {

    /**
     * Receives the size of a download and its progress. onProgress returning true cancels the
     * download.
     */
    public interface DownloadListener {
        /**
         * Chunk size in bytes. Values below 8192 are raised to 8192.
         */
        int getBufferSize();

        void setTotalBytes(long value);

        /**
         * Called with the running total of bytes written. Returning true stops the copy and
         * deletes the file.
         */
        boolean onProgress(long progressBytes);
    }

    /** Redirects followed by hand, for those HttpURLConnection leaves alone (http to https). */
    private static final int MAX_REDIRECTS = 5;

    private HttpDownloads() {
    }

    /**
     * Opens a GET connection to the URL with the given Accept header, extra request headers and
     * timeouts, following redirects, and returns it connected. Returns null for a URL that is not
     * http or https. A response code of 400 or more throws: 404 and 410 as FileNotFoundException.
     */
    public static HttpURLConnection openConnection(String spec, String acceptHeader, Map<String, String> headers,
            int connectTimeout, int readTimeout) throws IOException {
        URL url = new URL(spec);
        // Each pass makes one request. A 3xx with a Location header restarts the loop on the
        // resolved URL, for at most MAX_REDIRECTS hops.
        for (int redirects = 0; ; redirects++) {
            URLConnection urlConnection = url.openConnection();
            // A scheme other than http or https yields another URLConnection type and ends with
            // null.
            if (!(urlConnection instanceof HttpURLConnection))
                return null;
            HttpURLConnection connection = (HttpURLConnection) urlConnection;
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            // Same-protocol redirects are followed inside getResponseCode. The loop only sees the
            // ones HttpURLConnection declines, such as http to https.
            connection.setInstanceFollowRedirects(true);
            if (acceptHeader != null && acceptHeader.length() > 0)
                connection.setRequestProperty("Accept", acceptHeader);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet())
                    connection.setRequestProperty(header.getKey(), header.getValue());
            }

            // getResponseCode sends the request, so every header must be set before this line.
            int code = connection.getResponseCode();
            // After five hops a further 3xx is not followed. Because it is below 400, it is
            // returned as the connection.
            if (code >= 300 && code < 400 && redirects < MAX_REDIRECTS) {
                String location = connection.getHeaderField("Location");
                if (location != null) {
                    connection.disconnect();
                    // Resolving against the current URL handles a relative Location such as
                    // /file.mp3 as well as an absolute one.
                    url = new URL(url, location);
                    continue;
                }
            }
            if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE) {
                connection.disconnect();
                // The message carries the original spec, not the URL reached after redirects.
                throw new FileNotFoundException(spec);
            }
            if (code >= 400) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            return connection;
        }
    }

    /**
     * True when the response's media type (without parameters such as charset) is one of the
     * given types, compared without regard to case. A response without a content type passes.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        // A null content type or a null type list means nothing is rejected.
        if (contentType == null || mimeTypes == null)
            return false;
        // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg" before the comparison.
        int semicolon = contentType.indexOf(';');
        String mediaType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim().toLowerCase(Locale.US);
        for (String mimeType : mimeTypes) {
            if (mimeType != null && mediaType.equals(mimeType.trim().toLowerCase(Locale.US)))
                return true;
        }
        return false;
    }

    /**
     * Copies the response body to the file. The listener is given the content length (-1 when
     * unknown), then the bytes received after each chunk of getBufferSize() bytes and at the end.
     * When it answers true the copy stops. A cancelled or failed copy deletes the partial file, so a
     * file left in place is always complete.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, DownloadListener listener) throws IOException {
        // Stays -1 when the header is missing or is not a number.
        long totalBytes = -1;
        String length = connection.getHeaderField("Content-Length");
        if (length != null) {
            try {
                totalBytes = Long.parseLong(length.trim());
            } catch (NumberFormatException e) {
                totalBytes = -1;
            }
        }
        if (listener != null)
            listener.setTotalBytes(totalBytes);

        File parent = file.getParentFile();
        // If the directory cannot be made, the FileOutputStream below throws and the file is
        // deleted.
        if (parent != null)
            parent.mkdirs();

        boolean complete = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            // Without a listener, a fixed 65536-byte buffer is used.
            byte[] buffer = new byte[listener != null ? Math.max(listener.getBufferSize(), 8192) : 65536];
            long received = 0;
            boolean cancelled = false;
            boolean eof = false;
            while (!eof && !cancelled) {
                // Fill one chunk, so progress is reported once per chunk.
                int filled = 0;
                // read may return fewer bytes than asked for. Looping fills the whole buffer, so
                // every chunk is full size except the last.
                while (filled < buffer.length) {
                    int count = in.read(buffer, filled, buffer.length - filled);
                    if (count < 0) {
                        eof = true;
                        break;
                    }
                    filled += count;
                }
                if (filled > 0) {
                    out.write(buffer, 0, filled);
                    received += filled;
                }
                // An empty body still gets one onProgress(0) call. When the body length is an
                // exact multiple of the buffer, the final empty read does not report again.
                if (listener != null && (filled > 0 || received == 0))
                    cancelled = listener.onProgress(received);
            }
            // Reached only without an exception. An IOException leaves complete false, so the
            // finally block deletes the partial file.
            complete = !cancelled;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // The write may not have finished, so the file is treated as incomplete and
                    // deleted.
                    complete = false;
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            // Runs on every path, including errors, so the caller must not use the connection
            // afterwards.
            connection.disconnect();
            if (!complete)
                file.delete();
        }
    }
}
