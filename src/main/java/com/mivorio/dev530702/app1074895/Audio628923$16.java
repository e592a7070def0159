package com.mivorio.dev530702.app1074895;

final class Audio628923$16
    implements PlaylistResolver.PlaylistCallback
{

    final Audio628923 owner;
    final AudioItem item;

    @Override
    public final void onResult(StreamInfo streamInfo)
    {
        Audio628923.access$3300(owner, item, streamInfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only status codes -3 and -1 record the text. Any other status leaves lastBadHtml as it
        // was.
        if (i == 0xfffffffd || i == 0xffffffff)
        {
            owner.lastBadHtml = s;
        }
    }

    Audio628923$16(Audio628923 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }
}
