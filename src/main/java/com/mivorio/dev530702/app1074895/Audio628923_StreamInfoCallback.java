/*
 * Playlist callback bound to one item for Audio628923. A resolved stream goes with that item to
 * showTrackInfoAsync, and a failure at most records the URL, with nothing shown.
 */
package com.mivorio.dev530702.app1074895;

final class Audio628923_StreamInfoCallback
    implements PlaylistResolver.PlaylistCallback
{

    final Audio628923 owner;
    final AudioItem item;

    @Override
    public final void onResult(StreamInfo streamInfo)
    {
        // The stored item is passed, so the result stays tied to the item the lookup was started
        // for.
        owner.showTrackInfoAsync(item, streamInfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only status codes -3 and -1 record the URL. Any other status leaves lastBadHtml as it
        // was.
        if (code == -3 || code == -1)
        {
            owner.lastBadHtml = url;
        }
    }

    Audio628923_StreamInfoCallback(Audio628923 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }
}
