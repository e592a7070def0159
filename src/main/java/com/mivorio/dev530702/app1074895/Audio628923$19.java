package com.mivorio.dev530702.app1074895;

import android.widget.Toast;

final class Audio628923$19
    implements Runnable
{

    final Audio628923 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, so the toast replaces it.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Audio628923$19(Audio628923 activity)
    {
        owner = activity;
    }
}
