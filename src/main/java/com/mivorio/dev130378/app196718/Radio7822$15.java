package com.mivorio.dev130378.app196718;

/**
 * Bound to one AudioItem. Success passes the info to parseAndSetTrackInfo, and any other error
 * code leaves lastBadHtml unchanged.
 */
final class Radio7822$15 implements Downloader.DownloadListener2 {
    final Radio7822 outer;

    final AudioItem val$item;

    Radio7822$15(Radio7822 this$0, AudioItem audioItem)
    {
        outer = this$0;
        val$item = audioItem;
    }

    @Override
    public final void onDownloaded(TrackInfo2 trackInfo2)
    {
        outer.parseAndSetTrackInfo(val$item, trackInfo2);
    }

    // Keep the raw response for response codes -3 and -1.
    @Override
    public final void onError(String response, int responseCode)
    {
        if (responseCode == -3 || responseCode == -1)
        {
            outer.lastBadHtml = response;
        }
    }
}
