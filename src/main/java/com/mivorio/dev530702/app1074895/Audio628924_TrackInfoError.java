/*
 * Failure path for Audio628924: closes dialog 3 and shows a long toast, leaving metadataTask,
 * pendingItem and the track fields as they were.
 */
package com.mivorio.dev530702.app1074895;

import android.widget.Toast;

final class Audio628924_TrackInfoError implements Runnable
{
    final Audio628924 audio;
    
    Audio628924_TrackInfoError(final Audio628924 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
