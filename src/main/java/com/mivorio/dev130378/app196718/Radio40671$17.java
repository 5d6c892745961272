package com.mivorio.dev130378.app196718;

final class Radio40671$17 implements Runnable {
    final Radio40671 radio;
    final AudioItem item;

    Radio40671$17(Radio40671 radio40671, AudioItem audioItem) {
        this.radio = radio40671;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the dialog with only the item's title and description. Every other field is
        // cleared so values from an earlier track don't remain.
        this.radio.removeDialog(3);
        Radio40671.access$5200(this.radio);
        Radio40671.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio40671.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
