package com.mivorio.dev130378.app196718;

final class Radio7828$15 implements Downloader.DownloadListener2 {
    final Radio7828 radio;
    final AudioItem item;

    Radio7828$15(Radio7828 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo2 track) {
        Radio7828.access$3100(radio, item, track);
    }

    @Override
    public final void onError(String message, int id) {
        // Only error IDs -3 and -1 record the message as the last bad URL. Other IDs are ignored.
        if ((id == -3) || (id == -1)) {
            radio.lastBadUrl = message;
        }
    }
}
