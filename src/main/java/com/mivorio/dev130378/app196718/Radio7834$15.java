package com.mivorio.dev130378.app196718;

/**
 * Reports the outcome of a remote track info request made for this item.
 */
final class Radio7834$15 implements RemoteInfoTask.ResultListener {

    private final /* synthetic */ AudioItem item;
    final /* synthetic */ Radio7834 this$0;

    Radio7834$15(final Radio7834 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo2 trackInfo2) {
        this.this$0.showTrackInfo(this.item, trackInfo2);
    }

    @Override
    public final void onError(final String html, final int n) {
        // Only codes -3 and -1 keep the returned html in lastBadHtml. All other codes are ignored.
        switch (n) {
            case -3:
            case -1: {
                this.this$0.lastBadHtml = html;
            }
        }
    }
}
