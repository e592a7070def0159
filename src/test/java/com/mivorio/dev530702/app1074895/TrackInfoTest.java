/*
 * Checks the three metadata tasks, each of which hands its result to a callback.
 * StreamMetadataTask is run against a loopback HTTP server that serves a status line.
 * FileMetadataTask and AssetMetadataTask read tags that Robolectric's ShadowMediaMetadataRetriever
 * has registered for a path, or for a transformed file descriptor. Each test starts its tasks and
 * then waits for the callback list to fill.
 */
package com.mivorio.dev530702.app1074895;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The callback appends to a list, and the helper waits until the list is non-empty. It then
     * requires exactly one entry, so a second callback that has already arrived fails the test.
     */
    private static StreamInfo lookUp(String streamUrl) {
        List<StreamInfo> results = new ArrayList<>();
        new StreamMetadataTask(results::add).execute(streamUrl);
        CacheTest.waitFor(() -> !results.isEmpty());
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void statusPageGivesEveryField() throws IOException {
        // Port 0 lets the system choose a free port, which is read back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        List<String> agents = new ArrayList<>();
        // The page is served at /7.html while the task is given /stream, so the test shows that
        // the status page is found from the stream URL's host and port, not its path.
        server.createContext("/7.html", exchange -> {
            agents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
            // The title itself contains a comma, so passing shows that everything after the sixth
            // comma stays in the title instead of being split further.
            byte[] body = "<html><body>12,1,30,100,9,128,Artist - Song, Part 2</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            StreamInfo info = lookUp("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
            assertEquals(12, info.currentListeners);
            assertEquals(1, info.status);
            assertEquals(30, info.peakListeners);
            assertEquals(100, info.maxListeners);
            assertEquals(9, info.uniqueListeners);
            assertEquals(128, info.bitrate);
            assertEquals("Artist - Song, Part 2", info.getSongTitle());
            // The recorded User-Agent must contain "Mozilla"; this checks the header the task
            // sends on its request.
            assertTrue(agents.get(0).contains("Mozilla"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void missingPageGivesTheEmptyInfo() throws IOException {
        // No context is registered, so the request for /7.html gets the server's not-found
        // response.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        try {
            // assertSame requires the task to return the shared StreamInfo.empty() instance on
            // failure, not an equal new one.
            assertSame(StreamInfo.empty(), lookUp("http://127.0.0.1:" + server.getAddress().getPort() + "/stream"));
        } finally {
            server.stop(0);
        }
        assertEquals("", StreamInfo.empty().getSongTitle());
    }

    @Test
    public void fileAndAssetGiveTheirTagsAndAnUnreadableSourceNull() throws IOException {
        ShadowMediaMetadataRetriever.addMetadata("/music/song.ogg", MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata("/music/song.ogg", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // The transform turns a file descriptor and offset into a key such as "asset at 1234". The
        // next lines build the same key from the asset's start offset, so the artist and album
        // attach to what AssetMetadataTask opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio628921/chime.ogg");
        DataSource assetSource = DataSource.toDataSource("asset at " + asset.getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholders");

        List<TrackInfo> results = new ArrayList<>();
        new FileMetadataTask(results::add).execute("/music/song.ogg");
        new AssetMetadataTask(results::add).execute(asset);
        // No metadata is registered for this path, and the test expects this task to report null.
        new FileMetadataTask(results::add).execute("/music/unknown.ogg");
        // The results are found by field value, not by index, so the order of the three callbacks
        // doesn't matter; the null check skips the unknown file's entry.
        CacheTest.waitFor(() -> results.size() == 3);
        TrackInfo file = results.stream().filter(i -> i != null && "Song".equals(i.title)).findFirst().get();
        assertEquals("1999", file.year);
        TrackInfo tags = results.stream().filter(i -> i != null && "Mivorio".equals(i.artist)).findFirst().get();
        assertEquals("Placeholders", tags.album);
        assertTrue(results.contains(null));
    }
}
