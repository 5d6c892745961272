package com.mivorio.dev130378.app196718;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    TrackInfoLoadedCallback(Radio7831 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        radio.removeDialog(3);
        Radio7831.access$5200(radio);
        radio.trackInfoTitle = item.title;
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio7831.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio7831.access$5400(radio);
        radio.showDialog(2);
    }

    final Radio7831 radio;
    final AudioItem item;
}
