package com.mivorio.dev130378.app196718;

/**
 * Receives the remote info lookup result for one item.
 */
final class Radio7829$15 implements RemoteInfoTask.ResultListener {
    final /* synthetic */ Radio7829 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio7829$15(Radio7829 radio7829, AudioItem item) {
        this.this$0 = radio7829;
        this.val$item = item;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        Radio7829.access$3100(this.this$0, this.val$item, info);
    }

    @Override
    public final void onError(String html, int status) {
        // Only status codes -3 and -1 keep the returned html; other errors are ignored.
        if (status == -3 || status == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
