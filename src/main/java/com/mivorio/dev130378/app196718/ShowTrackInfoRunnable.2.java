package com.mivorio.dev130378.app196718;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Radio7818 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(final Radio7818 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        Radio7818.resetTrackInfo(radio);
        Radio7818.prepareTrackInfoDialog(radio);

        // Only the title and description come from the item. The other fields are blanked to empty
        // strings, not nulls, before the view is refreshed.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio7818.refreshTrackInfoView(radio);
        // The flag is set before showDialog.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
// kate: space-indent on; indent-width 4; mixedindent off; indent-mode normal;
// vim: ts=4:sw=4:sts=4:et:ai
