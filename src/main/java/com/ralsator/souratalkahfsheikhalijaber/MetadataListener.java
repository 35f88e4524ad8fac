package com.ralsator.souratalkahfsheikhalijaber;

/** Receives a metadata task's result on the main thread: null when the task failed. */
public interface MetadataListener {
    void onMetadataReady(TrackMetadata metadata);
}
