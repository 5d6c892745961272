package com.mivorio.dev130378.app196718;

final class Radio115883$16 implements TrackInfoCallback {
    final Radio115883 radio;
    final AudioItem item;
    
    Radio115883$16(Radio115883 paramRadioScreen, AudioItem paramAudioItem) {
        radio = paramRadioScreen;
        item = paramAudioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        radio.removeDialog(3);
        Radio115883.clearTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        // A null result stores empty strings rather than null, so the views refresh with blank
        // fields.
        if (paramTrackInfo != null) {
            radio.trackInfoArtist = paramTrackInfo.artist;
            radio.trackInfoAlbum = paramTrackInfo.album;
            radio.trackInfoYear = paramTrackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is always blank here.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // populate track info views and show dialog
        Radio115883.refreshTrackInfoViews(radio);
        // The flag is set before prepareTrackInfoDialog and showDialog run.
        radio.showingTrackInfo = true;
        Radio115883.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
