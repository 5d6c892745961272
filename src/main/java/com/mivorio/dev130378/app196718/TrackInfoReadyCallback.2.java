package com.mivorio.dev130378.app196718;

/**
 * Fills the track info fields from a lookup result and shows the track info dialog.
 */
final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Radio7818 radio;
    final AudioItem item;

    TrackInfoReadyCallback(final Radio7818 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        /* hide the 'getting track info' dialog and show the 'track info' dialog.
           If no track info was found, artist, album and year are left empty */
        radio.removeDialog(3);

        // The fields are reset before they are filled. A missing result gives empty strings, not
        // nulls, and the shoutcast field is always cleared.
        Radio7818.resetTrackInfo(radio);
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
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio7818.refreshTrackInfoView(radio);
        // The flag is set before the dialog is prepared and shown.
        radio.showingTrackInfo = true;
        Radio7818.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
// kate: space-indent on; indent-width 4; mixedindent off; indent-mode normal;
// vim: ts=4:sw=4:sts=4:et:ai
