package com.mivorio.dev130378.app196718;

final class Radio7822$16 implements TrackInfoCallback {
    final Radio7822 outer;

    final AudioItem val$item;

    Radio7822$16(Radio7822 this$0, AudioItem audioItem) {
        outer = this$0;
        val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Track info lookup finished; trackInfo may be null
        outer.removeDialog(3);
        outer.populateDetailsString2();
        // fill track info dialog
        outer.trackInfoTitle = val$item.title;
        // A null trackInfo blanks artist, album and year, so values from a previously shown item
        // don't carry over.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = val$item.description;
        // Called only after every trackInfo field is assigned for this item.
        outer.populateDetailsString();
        // show track info dialog
        outer.showingTrackInfo = true;
        outer.updateNotification2();
        outer.showDialog(2);
    }
}
