/*
 * Runnable that ends a track-info request for one captured item without any tag lookup: it removes
 * progress dialog 3, clears the pending task and item, and opens dialog 2 scrolled to the top.
 */
package com.mivorio.dev530702.app1074895;

/**
 * Shows the same dialog using only the item's title and description, and clears every other track
 * field.
 */
final class Audio628921_ShowItemInfo implements Runnable {

    Audio628921_ShowItemInfo(Audio628921 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // removeDialog drops the cached dialog 3, so the next request for it builds a new one.
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio628921 audio;
    final AudioItem item;
}
