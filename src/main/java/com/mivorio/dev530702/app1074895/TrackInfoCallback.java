/*
 * A single-method callback for handing tags that were read back to the caller.
 */
package com.mivorio.dev530702.app1074895;

/**
 * Receives the tags of a file or asset lookup, on the main thread; null when none could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
