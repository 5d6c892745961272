package com.mivorio.dev130378.app196718;

/**
 * Handles download callbacks for one audio item on behalf of the given radio.
 */
final class TrackInfoDownloadListener implements Downloader.DownloadListener2 {

    TrackInfoDownloadListener(Radio7831 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        Radio7831.access$3100(radio, item, info);
    }

    @Override
    public final void onError(String html, int msg) {
        // Only codes -1 and -3 keep the returned html in lastBadHtml. Codes -4, -5 and any other
        // code are ignored.
        switch (msg) {
            case -1:
            case -3:
                radio.lastBadHtml = html;
                break;

            case -5:
            case -4:
            default:
                break;
        }
    }

    final Radio7831 radio;
    final AudioItem item;
}
