package com.mivorio.dev130378.app196718;

final class Radio172956$16 implements TrackInfoCallback {
    
    final Radio172956 radio;
    final AudioItem item;
    
    Radio172956$16(Radio172956 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoTitle = item.title;
        
        // A null result blanks the fields, so the popup never shows values left over from an
        // earlier track.
        if (null != trackInfo) {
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
        // The scroll offset is reset only after every track info field is set.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // The pending item is cleared after showingTrackInfo is set, so saved state always records
        // the open popup.
        radio.pendingItem = null;
        radio.showDialog(2);
    }
}
