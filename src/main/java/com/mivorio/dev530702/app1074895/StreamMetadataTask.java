/*
 * Derives the status page address from a stream URL, reads up to about 64 KiB of it on the
 * background side and parses its comma-separated line into a StreamInfo. Every network or parsing
 * failure collapses into the shared StreamInfo.empty(), so onPostExecute always hands the callback
 * a StreamInfo.
 */
package com.mivorio.dev530702.app1074895;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the SHOUTCAST status line of a live stream's server: /7.html at the stream's scheme,
 * host and port, one line of "current listeners, status, peak listeners, max listeners, unique
 * listeners, bitrate, song title" inside HTML. Executed with the stream's URL.
 */
public class StreamMetadataTask extends ItemInfoTask<String> {
    private final PlaylistResolver.PlaylistCallback callback;

    public StreamMetadataTask(PlaylistResolver.PlaylistCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            // Keeps the scheme, host and port of the stream; a URL without a port gives -1, which
            // URL treats as the scheme's default port.
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Without a browser's agent a SHOUTCAST server answers with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; Mivorio)");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reading stops once 65536 bytes are held, so the body can exceed that by less
                // than one 4096-byte buffer.
                for (int read; (read = in.read(buffer)) != -1 && body.size() < 65536; ) {
                    body.write(buffer, 0, read);
                }
                // ISO-8859-1 maps every byte to one character, so no byte sequence can fail to
                // decode.
                return parse(new String(body.toByteArray(), StandardCharsets.ISO_8859_1));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return StreamInfo.empty();
        }
    }

    static StreamInfo parse(String page) {
        // Tags are removed and the text is split into at most seven fields, so commas in the title
        // stay: "12,1,40,500,10,128,Band - Song, Live" gives the title "Band - Song, Live".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return StreamInfo.empty();
        }
        StreamInfo info = new StreamInfo();
        // A non-numeric field throws NumberFormatException, which doInBackground turns into
        // StreamInfo.empty().
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.status = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.songTitle = fields[6].trim();
        return info;
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onResult((StreamInfo) result);
    }
}
