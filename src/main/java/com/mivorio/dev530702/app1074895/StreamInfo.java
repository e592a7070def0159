/*
 * A plain mutable holder filled by StreamMetadataTask.parse, with one shared instance standing for
 * an unknown status.
 */
package com.mivorio.dev530702.app1074895;

/**
 * A SHOUTCAST station's status: listeners, whether it is on air, bitrate and the song playing.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    /**
     * Non-zero while the station is on air.
     */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /**
     * In kbit/s.
     */
    public int bitrate;
    /**
     * Package-private so parse can set it; it starts as an empty string, so the empty instance
     * also gives a non-null title.
     */
    String songTitle = "";

    /**
     * The one shared result for a status that could not be had; compared by identity.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
