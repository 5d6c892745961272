package com.mivorio.dev130378.app196718;

final class Radio7828$16 implements TrackInfoCallback {
    final Radio7828 radio;
    final AudioItem item;

    Radio7828$16(Radio7828 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio7828.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // With no track info, artist, album and year are blanked so values from an earlier track
        // do not show.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio7828.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio7828.access$5400(radio);
        // All fields are set before dialog 2 opens because it is filled from them.
        radio.showDialog(2);
    }
}
