package com.mivorio.dev130378.app196718;

final class Radio7820$17
    implements Runnable
{

    Radio7820$17(Radio7820 radio7820, AudioItem audioitem)
    {
        radio = radio7820;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.visibleTrackInfoLite();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.visibleEnableInternet();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio7820 radio;
    final AudioItem item;
}
