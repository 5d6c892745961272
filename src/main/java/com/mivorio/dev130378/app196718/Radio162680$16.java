package com.mivorio.dev130378.app196718;

final class Radio162680$16
    implements TrackInfoCallback
{

    final Radio162680 this$0;
    final AudioItem val$item;

    Radio162680$16(Radio162680 radio162680, AudioItem audioitem)
    {
        this$0 = radio162680;
        val$item = audioitem;
    }

    /**
     * Closes dialog 3 before showing dialog 2. A null result blanks artist, album and year so
     * values from an earlier item are not shown.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Radio162680.access$5200(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio162680.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio162680.access$5400(this$0);
        this$0.showDialog(2);
    }
}
