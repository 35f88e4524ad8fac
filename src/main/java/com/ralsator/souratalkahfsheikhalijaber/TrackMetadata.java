package com.ralsator.souratalkahfsheikhalijaber;

/**
 * What a metadata task found for a track: the status line of a live stream's server, or the title
 * tag of an audio file. empty() is the shared "nothing known" instance, compared by reference.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    // Server status (0 = offline for status; bitrate in kbps)
    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;

    String songTitle = "";

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song playing on the server, or the file's title tag; never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
