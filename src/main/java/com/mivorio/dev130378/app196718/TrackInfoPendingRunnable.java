package com.mivorio.dev130378.app196718;

final class TrackInfoPendingRunnable implements Runnable {

    TrackInfoPendingRunnable(Radio7831 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio7831.access$5200(radio);
        Radio7831.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio7831.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio7831 radio;
    final AudioItem item;
}
