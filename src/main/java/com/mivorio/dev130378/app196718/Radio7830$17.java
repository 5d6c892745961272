package com.mivorio.dev130378.app196718;

final class Radio7830$17
    implements Runnable
{

    final Radio7830 radio;
    final AudioItem item;

    Radio7830$17(Radio7830 radio7830, AudioItem audioitem)
    {
        radio = radio7830;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        Radio7830.access$5200(radio);
        Radio7830.access$5400(radio);
        // Shows only the item's title and description, with the other fields blank.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio7830.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
