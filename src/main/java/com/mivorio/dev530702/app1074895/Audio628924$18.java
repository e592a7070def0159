package com.mivorio.dev530702.app1074895;

final class Audio628924$18 implements Runnable
{
    final Audio628924 this$0;
    final AudioItem val$item;
    
    Audio628924$18(final Audio628924 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio628924.access$5300(this.this$0);
        // Same result as the null-trackInfo case in Audio628924$17, but access$5500 runs here
        // before the fields are set instead of after.
        Audio628924.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio628924.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
