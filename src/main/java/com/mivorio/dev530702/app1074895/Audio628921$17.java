package com.mivorio.dev530702.app1074895;

/**
 * Dismisses dialog 3, fills the track info fields from the result and shows dialog 2.
 */
final class Audio628921$17 implements TrackInfoCallback {

    Audio628921$17(Audio628921 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        Audio628921.access$5300(audio);
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog. Artist, album and year are blanked so no values
        // from an earlier track remain.
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio628921.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio628921.access$5500(audio);
        audio.showDialog(2);
    }

    final Audio628921 audio;
    final AudioItem item;
}
