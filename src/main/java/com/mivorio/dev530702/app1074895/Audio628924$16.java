package com.mivorio.dev530702.app1074895;

final class Audio628924$16 implements PlaylistResolver.PlaylistCallback
{
    final Audio628924 this$0;
    final AudioItem val$item;
    
    Audio628924$16(final Audio628924 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onError(final String lastBadUrl, final int n) {
        // Only codes -3 and -1 record the URL in lastBadUrl. All other codes are ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastBadUrl = lastBadUrl;
        }
    }
    
    @Override
    public final void onResult(final StreamInfo streamInfo) {
        Audio628924.access$3300(this.this$0, this.val$item, streamInfo);
    }
}
