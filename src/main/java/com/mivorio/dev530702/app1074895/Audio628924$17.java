package com.mivorio.dev530702.app1074895;

final class Audio628924$17 implements TrackInfoCallback
{
    final Audio628924 this$0;
    final AudioItem val$item;
    
    Audio628924$17(final Audio628924 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo clears artist, album and
        // year so no values from an earlier track remain. trackInfoShoutcast is always cleared.
        this.this$0.removeDialog(3);
        Audio628924.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio628924.access$5100(this.this$0);
        // Set before showDialog(2) so the flag is already true when the dialog opens.
        this.this$0.showingTrackInfo = true;
        Audio628924.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
