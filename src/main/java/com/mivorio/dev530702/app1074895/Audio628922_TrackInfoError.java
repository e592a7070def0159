/*
 * Failure path of the track-info lookup: closes dialog 3 and shows a toast, leaving pendingTask,
 * pendingItem and the track fields unchanged.
 */
package com.mivorio.dev530702.app1074895;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio628922_TrackInfoError implements Runnable {

    Audio628922_TrackInfoError(Audio628922 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio628922 audio;
}
