package com.mivorio.dev130378.app196718;

final class Radio40671$15 implements TrackInfoDownloader.DownloadListener2 {
    final Radio40671 radio;
    final AudioItem item;

    Radio40671$15(Radio40671 radio40671, AudioItem audioItem) {
        this.radio = radio40671;
        this.item = audioItem;
    }

    @Override
    public final void onDownloaded(TrackInfo2 trackInfo2) {
        Radio40671.access$3100(this.radio, this.item, trackInfo2);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 keep the returned text in lastBadHtml; any other error code has no
        // effect.
        if (i == -3 || i == -1) {
            this.radio.lastBadHtml = str;
        }
    }
}
