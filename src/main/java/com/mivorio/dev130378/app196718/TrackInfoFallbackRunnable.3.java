package com.mivorio.dev130378.app196718;

final class TrackInfoFallbackRunnable
        implements Runnable {
    TrackInfoFallbackRunnable(final Radio7824 main, final AudioItem item) {
        radio = main;
        this.item = item;
    }

    /**
     * Same outcome as a null result in TrackInfoCallbackImpl: only the item's own title and
     * description are kept, and every other field is blanked.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.removeTrackInfoLinkedDialogs();
        radio.setPaused();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.saveTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    private final Radio7824 radio;
    private final AudioItem item;
}
