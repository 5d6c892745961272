package com.mivorio.dev130378.app196718;

final class Radio40677$16 implements TrackInfoCallback {
    final Radio40677 radio;
    final AudioItem item;

    Radio40677$16(Radio40677 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        // Dialog 3 is removed before dialog 2 opens with the new details.
        radio.removeDialog(3);
        Radio40677.resetTrackInfoState(radio);
        radio.trackInfoTitle = item.title;
        // With no details, artist, album and year become empty strings, so the views never get
        // null from this path.
        if (trackDetails != null) {
            radio.trackInfoArtist = trackDetails.artist;
            radio.trackInfoAlbum = trackDetails.album;
            radio.trackInfoYear = trackDetails.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio40677.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        // This runs after showingTrackInfo is set, so listeners see the dialog state as showing.
        Radio40677.notifyTrackInfoChanged(radio);
        radio.showDialog(2);
    }
}
