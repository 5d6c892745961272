package com.mivorio.dev130378.app196718;

final class TrackInfoCallbackImpl
        implements TrackInfoCallback {
    TrackInfoCallbackImpl(final Radio7824 main, final AudioItem item) {
        radio = main;
        this.item = item;
    }

    /**
     * Fields are filled and saved before showDialog(2) so the dialog can read them. A null
     * trackInfo blanks artist, album and year so values from an earlier track are not shown.
     */
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.removeTrackInfoLinkedDialogs();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always cleared, since this path has no Shoutcast data.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.saveTrackInfo();
        radio.showingTrackInfo = true;
        radio.setPaused();
        radio.showDialog(2);
    }

    private final Radio7824 radio;
    private final AudioItem item;
}
