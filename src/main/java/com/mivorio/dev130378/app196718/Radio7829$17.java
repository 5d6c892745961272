package com.mivorio.dev130378.app196718;

final class Radio7829$17 implements Runnable {
    final /* synthetic */ Radio7829 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio7829$17(Radio7829 radio7829, AudioItem item) {
        this.this$0 = radio7829;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio7829.access$5200(this.this$0);
        // Runs before the fields are set, unlike in the track info callback.
        Radio7829.access$5400(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        Radio7829.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
