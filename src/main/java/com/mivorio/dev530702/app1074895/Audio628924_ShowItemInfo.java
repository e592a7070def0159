/*
 * Runnable that shows dialog 2 on Audio628924 for one item using just its title and description.
 * It closes dialog 3, drops metadataTask and pendingItem, blanks the looked-up fields and resets
 * the scroll, and only then calls showDialog(2).
 */
package com.mivorio.dev530702.app1074895;

final class Audio628924_ShowItemInfo implements Runnable
{
    final Audio628924 audio;
    final AudioItem item;
    
    Audio628924_ShowItemInfo(final Audio628924 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.metadataTask = null;
        // Same result as the null-trackInfo case in Audio628924_TrackInfoCallback, but pendingItem
        // is cleared here before the fields are set instead of after.
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Each item's text starts scrolled to the top.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
