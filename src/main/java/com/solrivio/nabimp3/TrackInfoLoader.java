/*
 * A LookupTask that takes a stream uri, builds its server's status page URL, fetches the page as
 * UTF-8 text and parses its seven comma-separated fields into a StreamMetadata. Fetching and
 * parsing run in doInBackground, and onPostExecute then reports to the PlaybackListener. The
 * stream uri is kept in a field between the two phases because the failure report needs it.
 */
package com.solrivio.nabimp3;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the Shoutcast-style status page (7.html) on a stream's host and port. Its body is
 * "currentlisteners,status,peak,max,unique,bitrate,songtitle"; the song title may itself hold
 * commas. A page that cannot be fetched or read is reported to the PlaybackListener as status
 * -1 for the stream's uri, followed by StreamMetadata.empty().
 */
final class TrackInfoLoader extends LookupTask<String, StreamMetadata> {
    private static final int TIMEOUT_MILLIS = 15000;
    private final TrackInfoTask.PlaybackListener listener;
    /**
     * Set in doInBackground and read in onPostExecute; it stays null when no uri was given, and
     * the failure report then names null.
     */
    private String streamUri;

    TrackInfoLoader(TrackInfoTask.PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        // A missing or null first argument is treated as a failure.
        if (uris != null && uris.length > 0 && uris[0] != null) {
            streamUri = uris[0];
            try {
                return parse(fetch(statusPageUrl(streamUri)));
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // On failure the status change is sent before the empty metadata, so listeners learn of
        // the error first.
        if (metadata == null) {
            listener.onStatusChanged(streamUri, -1);
            metadata = StreamMetadata.empty();
        }
        listener.onStreamMetadata(metadata);
    }

    /**
     * The status page lives at the root of the stream's server, whatever path the stream uses.
     */
    private static URL statusPageUrl(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        // Protocol, host and port are kept while the path and query are replaced; for example, a
        // stream on port 8000 at /live becomes port 8000 at /7.html. A uri without a port gives
        // -1, which URL takes to mean the protocol's default port.
        return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Shoutcast servers answer 7.html only to browsers; anything else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Checked before reading, so an error page is never parsed as fields.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Status page answered " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                // The body is decoded as UTF-8 whatever charset the server declares.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            // disconnect runs even after a failed status check or read.
            connection.disconnect();
        }
    }

    /**
     * Only the text between body tags counts; entities in the song title are decoded.
     */
    @SuppressWarnings("deprecation")
    private static StreamMetadata parse(String page) throws IOException {
        String body = page;
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body");
        if (start >= 0) {
            // Skips to the end of the opening body tag, which may carry attributes; if no '>'
            // follows, indexOf gives -1 and start becomes 0.
            start = lower.indexOf('>', start) + 1;
            int end = lower.indexOf("</body", start);
            // An unclosed body runs to the end of the page, and a page with no body tag is used
            // whole.
            body = page.substring(start, (end >= 0) ? end : page.length());
        }
        // fromHtml decodes entities and drops any tags left; the limit of 7 keeps commas in the
        // song title inside the last field. Example: 3,1,10,100,5,128,Artist, Song gives the title
        // "Artist, Song".
        String[] fields = Html.fromHtml(body).toString().trim().split(",", 7);
        if (fields.length < 7) {
            throw new IOException("Not a status page: " + body);
        }
        StreamMetadata metadata = new StreamMetadata();
        // Field order follows the page, not the declaration order in StreamMetadata. Any
        // non-number throws NumberFormatException, which doInBackground catches.
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.status = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        metadata.title = fields[6].trim();
        return metadata;
    }
}
