package com.mivorio.dev130378.app196718;

final class Radio7834$16 implements TrackInfoCallback {

    private final /* synthetic */ AudioItem item;
    final /* synthetic */ Radio7834 this$0;

    Radio7834$16(final Radio7834 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is removed and any shown track info hidden before the fields are refilled.
        this.this$0.removeDialog(3);
        this.this$0.hideTrackInfo();
        this.this$0.trackInfoTitle = this.item.title;
        // A null info still opens the dialog, with artist, album and year blanked so values from
        // an earlier track do not show.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, and the description comes from the item
        // rather than the callback.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showingTrackInfo = true;
        this.this$0.updateTrackInfoText();
        this.this$0.showDialog(2);
    }
}
