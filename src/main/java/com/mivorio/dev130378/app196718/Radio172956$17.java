package com.mivorio.dev130378.app196718;

final class Radio172956$17 implements Runnable {
    
    final Radio172956 radio;
    final AudioItem item;
    
    Radio172956$17(Radio172956 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // The fallback used when no track info is available. It shows the title and description
        // only.
        radio.removeDialog(3);
        radio.infoTask = null;
        // The pending item is cleared here, before showingTrackInfo is set to true.
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
