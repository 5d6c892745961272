package com.mivorio.dev130378.app196718;

/**
 * Fallback that shows only the item's title and description, with every other field blank.
 */
final class Radio115883$17 implements Runnable {
    final Radio115883 radio;
    final AudioItem item;
    
    Radio115883$17(Radio115883 paramRadioScreen, AudioItem paramAudioItem) {
        radio = paramRadioScreen;
        item = paramAudioItem;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio115883.clearTrackInfo(radio);
        // Unlike the callback path, the dialog is prepared before the fields are filled.
        Radio115883.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio115883.refreshTrackInfoViews(radio);
        // show the track info dialog
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
