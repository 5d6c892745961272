package com.mivorio.dev130378.app196718;

final class Radio40677$17 implements Runnable {
    final Radio40677 radio;
    final AudioItem item;

    Radio40677$17(Radio40677 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio40677.resetTrackInfoState(radio);
        // Unlike Radio40677$16, listeners are notified before the fields are refilled and before
        // showingTrackInfo becomes true.
        Radio40677.notifyTrackInfoChanged(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio40677.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
