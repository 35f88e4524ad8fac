/*
 * Starts an HTTP server on a free loopback port and points the JVM's proxy properties at it until
 * stop clears them. It answers only the feed path and the two episode paths, with bodies made once
 * when the class loads: the fixed feed text, whose enclosure lengths are the tone's byte count,
 * and the tone. Every other path gets a 404.
 */
package com.ralsator.souratalkahfsheikhalijaber.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the podcast's host, feeds.example.com, which can't be had here. It listens on
 * 127.0.0.1 and becomes the JVM's HTTP proxy (http.proxyHost/http.proxyPort), so the app keeps its
 * shipped feed address and every request for http://feeds.example.com/... arrives here in
 * absolute form. It serves an RSS 2.0 feed with two episodes, and as each episode's audio a
 * one-second 440 Hz tone it generates as a WAV file.
 */
public class FeedServer {
    private static final byte[] TONE = tone();
    private static final String FEED = """
            <?xml version="1.0" encoding="UTF-8"?>
            <rss version="2.0" xmlns:itunes="http://www.itunes.com/dtds/podcast-1.0.dtd">
              <channel>
                <title>Test Podcast</title>
                <link>http://feeds.example.com/</link>
                <description>Two short test episodes from the local feed server.</description>
                <itunes:author>Feed Server</itunes:author>
                <itunes:summary>Placeholder episodes: one-second tones.</itunes:summary>
                <itunes:category text="Religion &amp; Spirituality"/>
                <image>
                  <url>http://feeds.example.com/artwork.png</url>
                  <title>Test Podcast</title>
                  <link>http://feeds.example.com/</link>
                </image>
                <item>
                  <title>Episode 2</title>
                  <description>The second test episode.</description>
                  <pubDate>Mon, 06 Jan 2025 08:30:00 +0000</pubDate>
                  <itunes:author>Reciter Two</itunes:author>
                  <itunes:duration>0:01</itunes:duration>
                  <enclosure url="http://feeds.example.com/episodes/episode2.wav" type="audio/wav" length="%1$d"/>
                  <guid>http://feeds.example.com/episodes/episode2.wav</guid>
                </item>
                <item>
                  <title>Episode 1</title>
                  <description>The first test episode.</description>
                  <pubDate>Wed, 01 Jan 2025 08:00:00 GMT</pubDate>
                  <itunes:author>Reciter One</itunes:author>
                  <itunes:duration>1</itunes:duration>
                  <enclosure url="http://feeds.example.com/episodes/episode1.wav" type="audio/wav" length="%1$d"/>
                  <guid>http://feeds.example.com/episodes/episode1.wav</guid>
                </item>
              </channel>
            </rss>
            """.formatted(TONE.length);

    private final HttpServer server;

    private FeedServer(HttpServer server) {
        this.server = server;
    }

    public static FeedServer start() {
        try {
            HttpServer server = HttpServer.create(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", FeedServer::handle);
            server.start();
            FeedServer feedServer = new FeedServer(server);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(feedServer.port()));
            return feedServer;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if (path.equals("/podcast27456.xml")) {
            body = FEED.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/rss+xml; charset=utf-8");
        } else if (path.matches("/episodes/episode[12]\\.wav")) {
            body = TONE;
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        } else {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
            exchange.close();
            return;
        }
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** 1 s of a 440 Hz sine, 8 kHz, 16-bit mono PCM. */
    private static byte[] tone() {
        int rate = 8000;
        ByteBuffer wav = ByteBuffer.allocate(44 + rate * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + rate * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(rate * 2);
        for (int i = 0; i < rate; i++) {
            wav.putShort((short) (Math.sin(2 * Math.PI * 440 * i / rate) * 12000));
        }
        return wav.array();
    }
}
