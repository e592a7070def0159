/*
 * Adapter from the playlist resolver to Audio628922. A resolved stream goes on to showTrackInfo,
 * and an error at most records the URL, with nothing shown.
 */
package com.mivorio.dev530702.app1074895;

/**
 * Playlist callback bound to one item. Results are passed on together with that item.
 */
final class Audio628922_StreamInfoCallback implements PlaylistResolver.PlaylistCallback {
    
    Audio628922_StreamInfoCallback(Audio628922 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo info) {
        // The item captured at construction is passed, so the result stays tied to the item the
        // lookup started for.
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the returned URL in lastBadHtml. Other errors are ignored.
        if (code == -3 || code == -1)
            audio.lastBadHtml = url;
    }

    final Audio628922 audio;
    final AudioItem item;
}
