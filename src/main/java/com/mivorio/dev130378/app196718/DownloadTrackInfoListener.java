package com.mivorio.dev130378.app196718;

/**
 * Listener for the download of a track's info.
 */
final class DownloadTrackInfoListener implements Downloader.DownloadListener2 {
    final Radio7818 radio;
    final AudioItem item;

    DownloadTrackInfoListener(final Radio7818 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * the download has completed; shows the info for the track
     *
     * @param trackInfo the downloaded track info
     */
    @Override
    public final void onDownloadComplete(final TrackInfo2 trackInfo) {
        Radio7818.showTrackInfo(radio, item, trackInfo);
    }

    /**
     * the download has failed
     *
     * @param html the response text, kept for the codes -1 and -3
     * @param responseCode the error code
     */
    @Override
    public final void onDownloadFailed(final String html, final int responseCode) {
        // The response text is kept only for codes -1 and -3. Any other failure leaves lastBadHtml
        // as it was and shows nothing.
        if (responseCode == -3 || responseCode == -1) {
            radio.lastBadHtml = html;
        }
    }
}
// kate: space-indent on; indent-width 4; mixedindent off; indent-mode normal;
// vim: ts=4:sw=4:sts=4:et:ai
