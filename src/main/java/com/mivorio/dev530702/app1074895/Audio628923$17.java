package com.mivorio.dev530702.app1074895;

final class Audio628923$17
    implements TrackInfoCallback
{

    final Audio628923 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the new values.
        owner.removeDialog(3);
        Audio628923.access$5300(owner);
        Audio628923 activity = owner;
        String s = item.title;
        activity.trackInfoTitle = s;
        if (trackInfo != null)
        {
            activity = owner;
            s = trackInfo.artist;
            activity.trackInfoArtist = s;
            activity = owner;
            s = trackInfo.album;
            activity.trackInfoAlbum = s;
            activity = owner;
            s = trackInfo.year;
            activity.trackInfoYear = s;
        } else
        {
            activity = owner;
            s = "";
            activity.trackInfoArtist = s;
            activity = owner;
            s = "";
            activity.trackInfoAlbum = s;
            activity = owner;
            s = "";
            activity.trackInfoYear = s;
        }
        activity = owner;
        s = "";
        // Always cleared here, whatever the track info contains.
        activity.trackInfoShoutcast = s;
        activity = owner;
        s = item.description;
        activity.trackInfoDescription = s;
        Audio628923.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio628923.access$5500(owner);
        owner.showDialog(2);
    }

    Audio628923$17(Audio628923 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }
}
