/*
 * Stand-in for the radio station, the file host and the podcast host that the playlists' remote
 * entries point at (http://localhost:8000/...). Those servers can't be had here, so this small
 * server answers in their place, from a folder of audio files and its own state:
 *   /NAME       each file of the folder, with its Content-Type and Content-Length;
 *   /stream     a live stream: the folder's audio, file after file at the station's bitrate, sent
 *               on to every listener while it stays connected;
 *   /7.html     the SHOUTCAST status line: current listeners, on air, peak listeners, max
 *               listeners, unique listener addresses, bitrate and the title of the file now
 *               streaming;
 *   /feed.xml   an RSS podcast feed with the folder's files as episodes.
 *
 * Run: java stubs/StationStub.java [port] [folder] [max listeners] [bitrate kbit/s]
 * (defaults 8000, src/main/assets/Audio628921, 32 and 128).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class StationStub {
    private final File folder;
    private final int maxListeners;
    private final int bitrate;
    /** Each connected listener's queue of audio chunks, with its address. */
    private final ConcurrentHashMap<BlockingQueue<byte[]>, String> listeners = new ConcurrentHashMap<>();
    private volatile int peakListeners;
    private volatile String nowStreaming = "";

    StationStub(File folder, int maxListeners, int bitrate) {
        this.folder = folder;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        File folder = new File(args.length > 1 ? args[1] : "src/main/assets/Audio628921");
        StationStub station = new StationStub(folder, args.length > 2 ? Integer.parseInt(args[2]) : 32,
                args.length > 3 ? Integer.parseInt(args[3]) : 128);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", station::handle);
        server.start();
        Thread broadcaster = new Thread(station::broadcast, "broadcaster");
        broadcaster.setDaemon(true);
        broadcaster.start();
        System.out.println("Station stand-in on http://localhost:" + port + "/ serving " + folder.getAbsolutePath());
    }

    private List<File> audioFiles() {
        File[] files = folder.listFiles(file -> file.isFile() && !contentType(file.getName()).equals("application/octet-stream"));
        if (files == null) {
            return List.of();
        }
        Arrays.sort(files);
        return Arrays.asList(files);
    }

    static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "ogg": return "audio/ogg";
            case "mp3": return "audio/mpeg";
            case "wav": return "audio/wav";
            case "m4a": return "audio/mp4";
            default: return "application/octet-stream";
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", status().getBytes(StandardCharsets.ISO_8859_1));
            } else if (path.equals("/feed.xml")) {
                send(exchange, 200, "application/rss+xml", feed(exchange.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(folder, path.substring(1));
                if (path.indexOf('/', 1) < 0 && audioFiles().contains(file)) {
                    send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle */
    String status() {
        Set<String> addresses = new HashSet<>(listeners.values());
        // The status reports on air whenever the folder holds audio, while a SHOUTCAST server
        // reports 1 only while a source is connected to it.
        int onAir = audioFiles().isEmpty() ? 0 : 1;
        return "<html><body>" + listeners.size() + "," + onAir + "," + peakListeners + "," + maxListeners + ","
                + addresses.size() + "," + bitrate + "," + nowStreaming + "</body></html>";
    }

    String feed(String host) {
        String base = "http://" + (host == null ? "localhost" : host) + "/";
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>Station podcast</title><link>" + base + "</link><description>Files of the station</description>");
        for (File file : audioFiles()) {
            rss.append("<item><title>").append(title(file)).append("</title><enclosure url=\"").append(base).append(file.getName())
                    .append("\" length=\"").append(file.length()).append("\" type=\"").append(contentType(file.getName()))
                    .append("\"/></item>");
        }
        return rss.append("</channel></rss>\n").toString();
    }

    private static String title(File file) {
        String name = file.getName();
        return name.substring(0, name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.'));
    }

    /** Hands each listener the chunks the broadcaster sends until the listener goes away. */
    private void stream(HttpExchange exchange) throws IOException {
        if (listeners.size() >= maxListeners) {
            send(exchange, 503, "text/html", "<html><body>Server full</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(64);
        listeners.put(queue, exchange.getRemoteAddress().getAddress().getHostAddress());
        peakListeners = Math.max(peakListeners, listeners.size());
        // The stream is always labelled audio/ogg, even when the folder's files are MP3, WAV or
        // M4A and are sent as they are.
        exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                byte[] chunk = queue.poll(5, TimeUnit.SECONDS);
                if (chunk != null) {
                    out.write(chunk);
                    out.flush();
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            listeners.remove(queue);
        }
    }

    /** Reads the folder's files one after another at the bitrate and offers each chunk to every listener. */
    private void broadcast() {
        // Files are cut into byte slices sized for the given bitrate and are not re-encoded,
        // unlike a station, which relays audio already encoded at its bitrate. So each file plays
        // at its own rate, whatever the pacing.
        int chunkBytes = bitrate * 1000 / 8 / 4; // a quarter second of audio
        while (true) {
            List<File> files = audioFiles();
            if (files.isEmpty()) {
                nowStreaming = "";
                sleep(1000);
                continue;
            }
            for (File file : files) {
                nowStreaming = title(file);
                byte[] data;
                try {
                    data = Files.readAllBytes(file.toPath());
                } catch (IOException e) {
                    continue;
                }
                for (int offset = 0; offset < data.length; offset += chunkBytes) {
                    byte[] chunk = Arrays.copyOfRange(data, offset, Math.min(data.length, offset + chunkBytes));
                    for (BlockingQueue<byte[]> queue : listeners.keySet()) {
                        queue.offer(chunk);
                    }
                    sleep(250);
                }
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
