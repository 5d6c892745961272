package com.mivorio.dev130378.app196718;

final class Radio7830$16 implements TrackInfoCallback
{
    final Radio7830 radio;
    final AudioItem item;

    Radio7830$16(Radio7830 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed before dialog 2 is shown with the new fields.
        radio.removeDialog(3);
        Radio7830.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year. Shoutcast is always cleared.
        if (info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio7830.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio7830.access$5400(radio);
        radio.showDialog(2);
    }
}
