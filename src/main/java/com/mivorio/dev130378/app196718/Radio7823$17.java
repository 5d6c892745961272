package com.mivorio.dev130378.app196718;

// Display dialog with minimal track information.
final class Radio7823$17 implements Runnable {
    @Override
    public final void run() {
        // This sets the same fields as Radio7823$16 with a null trackinfo, but calls access$5400
        // before setting them rather than after access$5000.
        outer.removeDialog(3);
        Radio7823.access$5200(outer);
        Radio7823.access$5400(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio7823.access$5000(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Radio7823$17(Radio7823 r, AudioItem audioitem) {
        outer = r;
        item = audioitem;
    }

    final Radio7823 outer;
    final AudioItem item;
}
