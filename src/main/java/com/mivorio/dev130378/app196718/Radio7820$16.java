package com.mivorio.dev130378.app196718;

final class Radio7820$16
    implements TrackInfoCallback
{

    Radio7820$16(Radio7820 radio7820, AudioItem audioitem)
    {
        radio = radio7820;
        item = audioitem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. A null result blanks artist, album and year,
     * while title and description always come from item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Shoutcast text is always cleared here.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.visibleEnableInternet();
        radio.showingTrackInfo = true;
        radio.visibleTrackInfoLite();
        radio.showDialog(2);
    }

    final Radio7820 radio;
    final AudioItem item;
}
