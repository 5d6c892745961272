package com.mivorio.dev130378.app196718;

// Passes the downloaded result for the item to the activity.
// Stores the error text for result codes -1 and -3.
final class Radio7823$15 implements Downloader.DownloadListener2 {
    @Override
    public final void onDownloaded(DownloadResult result) {
        Radio7823.access$3100(outer, item, result);
    }

    @Override
    public final void onError(String html, int resultCode) {
        // Only codes -1 and -3 keep the HTML in lastBadHtml. Any other code leaves the previous
        // value.
        switch(resultCode) {
            default:
                break;

            case -1:
                outer.lastBadHtml = html;
                break;

            case -3:
                outer.lastBadHtml = html;
                break;
        }
    }

    Radio7823$15(Radio7823 r, AudioItem audioitem) {
        outer = r;
        item = audioitem;
    }

    final Radio7823 outer;
    final AudioItem item;
}
