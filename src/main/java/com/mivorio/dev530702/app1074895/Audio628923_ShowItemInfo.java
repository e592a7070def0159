/*
 * Runnable that opens dialog 2 on Audio628923 for one item using only its title and description,
 * without looked-up track data. It closes dialog 3, clears trackInfoTask and trackInfoItem, blanks
 * the other fields and resets scrollY before calling showDialog(2).
 */
package com.mivorio.dev530702.app1074895;

final class Audio628923_ShowItemInfo
    implements Runnable
{

    final Audio628923 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Same result as a null TrackInfo, but trackInfoItem is cleared before the fields are
        // filled rather than after showingTrackInfo is set.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so values from an earlier item are not
        // shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Each item's text starts scrolled to the top.
        owner.scrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio628923_ShowItemInfo(Audio628923 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }
}
