package com.mivorio.dev530702.app1074895;

import android.widget.Toast;

final class Audio628924$19 implements Runnable
{
    final Audio628924 this$0;
    
    Audio628924$19(final Audio628924 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
