package com.mivorio.dev530702.app1074895;

/**
 * Playlist callback bound to one item. Results are passed on together with that item.
 */
final class Audio628922$16 implements PlaylistResolver.PlaylistCallback {
    
    Audio628922$16(Audio628922 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamInfo playlistresult) {
        Audio628922.access$3300(audio, item, playlistresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the returned string in lastBadHtml. Other errors are ignored.
        if (i == -3 || i == -1)
            audio.lastBadHtml = s;
    }

    final Audio628922 audio;
    final AudioItem item;
}
