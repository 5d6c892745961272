package com.mivorio.dev130378.app196718;

final class Radio7829$16 implements TrackInfoCallback {
    final /* synthetic */ Radio7829 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio7829$16(Radio7829 radio7829, AudioItem item) {
        this.this$0 = radio7829;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo _mpTrackInfo) {
        this.this$0.removeDialog(3);
        Radio7829.access$5200(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        if (_mpTrackInfo != null) {
            this.this$0.trackArtist = _mpTrackInfo.artist;
            this.this$0.trackAlbum = _mpTrackInfo.album;
            this.this$0.trackYear = _mpTrackInfo.year;
        } else {
            // A null result gives empty strings, so the fields are never null.
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        // Always cleared here, whatever the result.
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        Radio7829.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio7829.access$5400(this.this$0);
        this.this$0.showDialog(2);
    }
}
