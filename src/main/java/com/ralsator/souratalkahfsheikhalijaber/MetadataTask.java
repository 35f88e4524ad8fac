package com.ralsator.souratalkahfsheikhalijaber;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info tasks. The result (null on failure) goes to the listener; a cancelled
 * task reports nothing.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, TrackMetadata> {
    private final MetadataListener listener;

    protected MetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (listener != null) {
            listener.onMetadataReady(metadata);
        }
    }

    /** Reads the title tag of a retriever whose data source is set. */
    static TrackMetadata readTitle(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if (title != null) {
            metadata.songTitle = title;
        }
        return metadata;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Nothing left to free
        }
    }
}
