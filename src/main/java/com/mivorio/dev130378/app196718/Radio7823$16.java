package com.mivorio.dev130378.app196718;

// Track info callback. Display dialog with track info.
final class Radio7823$16 implements TrackInfoCallback {
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Radio7823.access$5200(outer);
        outer.trackInfoTitle = item.title;
        // A null trackinfo still shows the dialog, with empty artist, album and year.
        if(trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio7823.access$5000(outer);
        outer.showingTrackInfo = true;
        Radio7823.access$5400(outer);
        // Dialog 3 is removed before dialog 2 is shown.
        outer.showDialog(2);
    }

    Radio7823$16(Radio7823 r, AudioItem audioitem) {
        outer = r;
        item = audioitem;
    }

    final Radio7823 outer;
    final AudioItem item;
}
