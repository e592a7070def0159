package com.mivorio.dev530702.app1074895;

final class Audio628923$18
    implements Runnable
{

    final Audio628923 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Same result as a null TrackInfo, but access$5500 runs before the fields are filled
        // rather than after showingTrackInfo is set.
        owner.removeDialog(3);
        Audio628923.access$5300(owner);
        Audio628923.access$5500(owner);
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so values from an earlier item are not
        // shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio628923.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio628923$18(Audio628923 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }
}
