package com.mivorio.dev130378.app196718;

final class Radio7822$17 implements Runnable {
    final Radio7822 outer;

    final AudioItem val$item;

    Radio7822$17(Radio7822 this$0, AudioItem audioItem) {
        outer = this$0;
        val$item = audioItem;
    }

    /**
     * Sets the same fields as the null-trackInfo case of the callback, but updateNotification2
     * runs before they are filled rather than after.
     */
    @Override
    public final void run() {
        // We were unable to get any track info.
        // Best we can do is fill in the track name and description.
        outer.removeDialog(3);
        outer.populateDetailsString2();
        outer.updateNotification2();
        outer.trackInfoTitle = val$item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = val$item.description;
        outer.populateDetailsString();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
