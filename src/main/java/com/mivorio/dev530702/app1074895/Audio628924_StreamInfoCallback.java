/*
 * Playlist callback bound to one item for Audio628924. A resolved stream is handed with that item
 * to showTrackInfo, and an error at most stores the URL in lastBadUrl, with nothing shown.
 */
package com.mivorio.dev530702.app1074895;

final class Audio628924_StreamInfoCallback implements PlaylistResolver.PlaylistCallback
{
    final Audio628924 audio;
    final AudioItem item;
    
    Audio628924_StreamInfoCallback(final Audio628924 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onError(final String url, final int code) {
        // Only codes -3 and -1 record the URL in lastBadUrl. All other codes are ignored.
        if (code == -3 || code == -1) {
            this.audio.lastBadUrl = url;
        }
    }
    
    @Override
    public final void onResult(final StreamInfo streamInfo) {
        // The captured item is passed, so the result stays tied to the item the lookup began with.
        this.audio.showTrackInfo(this.item, streamInfo);
    }
}
