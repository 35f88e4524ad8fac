/*
 * Runs off the main thread through MetadataTask. A string starting with "/" uses the path form of
 * MediaMetadataRetriever, and anything else uses the URI form with empty headers; the task then
 * returns readTitle's result. Any RuntimeException, such as an unreadable source, yields null, and
 * the retriever is released in both cases.
 */
package com.ralsator.souratalkahfsheikhalijaber;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a local file path or of a file:// or http(s) URI. */
public class StreamMetadataTask extends MetadataTask<String> {

    public StreamMetadataTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String uri = uris[0];
            if (uri.startsWith("/")) {
                retriever.setDataSource(uri);
            } else {
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            return readTitle(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }
}
