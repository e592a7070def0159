/*
 * Failure path for Audio628923's track-info lookup: only dialog 3 and the toast change, while
 * trackInfoTask, trackInfoItem and the track fields stay as they were.
 */
package com.mivorio.dev530702.app1074895;

import android.widget.Toast;

final class Audio628923_TrackInfoError
    implements Runnable
{

    final Audio628923 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed first, so the toast replaces it.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio628923_TrackInfoError(Audio628923 activity)
    {
        owner = activity;
    }
}
