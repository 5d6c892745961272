package com.mivorio.dev130378.app196718;

final class Radio40671$16 implements TrackInfoCallback {
    final Radio40671 radio;
    final AudioItem item;

    Radio40671$16(Radio40671 radio40671, AudioItem audioItem) {
        this.radio = radio40671;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // A null result still opens the info dialog with the item's title and description. Artist,
        // album and year are cleared so values from an earlier track don't show. The Shoutcast
        // field is always cleared here.
        this.radio.removeDialog(3);
        Radio40671.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio40671.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio40671.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
