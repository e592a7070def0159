package com.mivorio.dev530702.app1074895;

/**
 * Shows the same dialog using only the item's title and description, and clears every other track
 * field.
 */
final class Audio628922$18 implements Runnable {

    Audio628922$18(Audio628922 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio628922.access$5300(audio);
        Audio628922.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio628922.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio628922 audio;
    final AudioItem item;
}
