/*
 * A namespace only: the private constructor prevents instances, and onError has an empty default,
 * so implementers need only onResult.
 */
package com.mivorio.dev530702.app1074895;

/**
 * Callbacks of the stream status lookup.
 */
public final class PlaylistResolver {

    private PlaylistResolver() {
    }

    public interface PlaylistCallback {
        /**
         * The station's status, or StreamInfo.empty() when it could not be had.
         */
        void onResult(StreamInfo info);

        default void onError(String url, int code) {
        }
    }
}
