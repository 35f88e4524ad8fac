/*
 * Reads the title tag of an APK asset off the main thread: the descriptor's byte range goes to a
 * MediaMetadataRetriever, the inherited readTitle builds the result, and any exception yields
 * null.
 */
package com.ralsator.souratalkahfsheikhalijaber;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of an asset stored uncompressed in the APK. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... fds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is used, and try-with-resources closes it whether reading
        // succeeds or fails.
        try (AssetFileDescriptor fd = fds[0]) {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTitle(retriever);
        } catch (Exception e) {
            return null;
        } finally {
            release(retriever);
        }
    }
}
