/*
 * Receives the track info looked up for one item and fills Audio628924's dialog 2 fields from it,
 * falling back to blanks for a null result. All fields are written and metadataTask and
 * pendingItem cleared before showDialog(2), the final call.
 */
package com.mivorio.dev530702.app1074895;

final class Audio628924_TrackInfoCallback implements TrackInfoCallback
{
    final Audio628924 audio;
    final AudioItem item;
    
    Audio628924_TrackInfoCallback(final Audio628924 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo clears artist, album and
        // year so no values from an earlier track remain. trackInfoShoutcast is always cleared.
        this.audio.removeDialog(3);
        this.audio.metadataTask = null;
        // The title always comes from the item, not from the looked-up info.
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The scroll starts at the top for each new track.
        this.audio.trackInfoScrollY = 0;
        // Set before showDialog(2) so the flag is already true when the dialog opens.
        this.audio.showingTrackInfo = true;
        this.audio.pendingItem = null;
        this.audio.showDialog(2);
    }
}
