package com.mivorio.dev130378.app196718;

final class Radio7828$17 implements Runnable {
    final Radio7828 radio;
    final AudioItem item;

    Radio7828$17(Radio7828 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio7828.access$5200(radio);
        Radio7828.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio7828.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
