package com.ixrolix.music.smratdev;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Stand-in for the stream server that the app's remote tracks name, which can't be had here: a
 * small HTTP server on localhost that serves one short audio file under any *.ogg name, a remote
 * playlist (/playlist.m3u) listing two such files, a live stream of that audio (/live) and the live
 * stream's status page (/7.html: currentlisteners,status,peaklisteners,maxlisteners,
 * uniquelisteners,bitrate,songtitle), computed from the open stream connections and the file.
 * The port comes from the system property stream.server.port, 8765 by default, which is the port
 * that the app's track arrays name.
 */
public final class StreamServer {
    static final int MAX_LISTENERS = 32;

    private static StreamServer shared;

    final int port;
    private final byte[] audio;
    private final String songTitle;
    private final List<InetAddress> listeners = new ArrayList<>();
    private int peakListeners;

    StreamServer(int port, File audioFile) throws IOException {
        this.port = port;
        audio = Files.readAllBytes(audioFile.toPath());
        String name = audioFile.getName();
        songTitle = name.substring(0, name.lastIndexOf('.'));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StreamServer");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server of this JVM once, on the configured port, and returns it. */
    public static synchronized StreamServer start() throws IOException {
        if (shared == null) {
            shared = new StreamServer(Integer.getInteger("stream.server.port", 8765), new File("stubs/server/track.ogg"));
        }
        return shared;
    }

    public String url(String path) {
        return "http://localhost:" + port + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                send(exchange, "text/html", ("<html><body>" + status() + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/playlist.m3u")) {
                String m3u = "#EXTM3U\n#EXTINF:4,First song\n" + url("/first.ogg") + "\n#EXTINF:4,Second song\n" + url("/second.ogg") + "\n";
                send(exchange, "audio/x-mpegurl", m3u.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/live")) {
                stream(exchange);
            } else if (path.endsWith(".ogg")) {
                send(exchange, "audio/ogg", audio);
            } else {
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        exchange.getResponseBody().write(body);
    }

    /** Loops the audio to the listener until it hangs up, counting it as a listener meanwhile. */
    private void stream(HttpExchange exchange) throws IOException {
        InetAddress address = exchange.getRemoteAddress().getAddress();
        synchronized (this) {
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
            OutputStream out = exchange.getResponseBody();
            for (int offset = 0; ; offset = (offset + 4096) % audio.length) {
                out.write(audio, offset, Math.min(4096, audio.length - offset));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException hungUp) {
            // the listener has gone
        } finally {
            synchronized (this) {
                listeners.remove(address);
            }
        }
    }

    /** The status line of /7.html; the stream is online while the server holds its audio. */
    synchronized String status() {
        return listeners.size() + "," + (audio.length > 0 ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                + new HashSet<>(listeners).size() + "," + nominalBitrate() + "," + songTitle;
    }

    /** The nominal bitrate in kbps from the Vorbis identification header of the audio. */
    private int nominalBitrate() {
        String text = new String(audio, StandardCharsets.ISO_8859_1);
        int header = text.indexOf("\u0001vorbis");
        if (header < 0) {
            return 0;
        }
        int at = header + 20;
        int bitsPerSecond = (audio[at] & 0xff) | (audio[at + 1] & 0xff) << 8 | (audio[at + 2] & 0xff) << 16 | audio[at + 3] << 24;
        return Math.max(bitsPerSecond, 0) / 1000;
    }
}
