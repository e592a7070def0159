/*
 * Turns a track-info result for one item into Audio628923's dialog 2 fields, using blanks for a
 * null result. Fields and showingTrackInfo are written and trackInfoTask and trackInfoItem cleared
 * before showDialog(2), which runs last so the dialog reads the new values.
 */
package com.mivorio.dev530702.app1074895;

final class Audio628923_TrackInfoCallback
    implements TrackInfoCallback
{

    final Audio628923 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the new values.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        // The title is taken from the item in both branches.
        owner.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared here, whatever the track info contains.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Each new track starts at the top of its text.
        owner.scrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoItem = null;
        owner.showDialog(2);
    }

    Audio628923_TrackInfoCallback(Audio628923 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }
}
