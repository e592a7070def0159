/*
 * Turns the looked-up track info for one item into dialog 2's fields on Audio628922. It closes
 * dialog 3, clears the pending task, writes every field, sets showingTrackInfo and clears
 * pendingItem. showDialog(2) comes last, so the dialog reads the finished values.
 */
package com.mivorio.dev530702.app1074895;

/**
 * Dismisses dialog 3, fills the track info fields from the result and shows dialog 2.
 */
final class Audio628922_TrackInfoCallback implements TrackInfoCallback {

    Audio628922_TrackInfoCallback(Audio628922 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.pendingTask = null;
        // The title always comes from the item, never from the looked-up info.
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog. Artist, album and year are blanked so no values
        // from an earlier track remain.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Each new track starts with its text scrolled to the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }

    final Audio628922 audio;
    final AudioItem item;
}
