package com.ralsator.souratalkahfsheikhalijaber;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast status page (/7.html) of a live stream's server. Its body is one CSV line:
 * currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle.
 */
public class ShoutcastMetadataTask extends MetadataTask<String> {
    private static final int TIMEOUT_MS = 15000;

    public ShoutcastMetadataTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            // The server answers with the audio stream instead unless the client looks like a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
            }
            return parse(body.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Takes the leading numbers that can be read, and the song title after all six; null if none. */
    private static TrackMetadata parse(String html) {
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        int[] values = new int[6];
        int count = 0;
        for (; count < values.length && count < fields.length; count++) {
            try {
                values[count] = Integer.parseInt(fields[count].trim());
            } catch (NumberFormatException e) {
                break;
            }
        }
        if (count == 0) {
            return null;
        }
        TrackMetadata metadata = new TrackMetadata();
        metadata.currentListeners = values[0];
        metadata.status = values[1];
        metadata.peakListeners = values[2];
        metadata.maxListeners = values[3];
        metadata.uniqueListeners = values[4];
        metadata.bitrate = values[5];
        if (count == values.length && fields.length > count) {
            metadata.songTitle = fields[count].trim();
        }
        return metadata;
    }
}
