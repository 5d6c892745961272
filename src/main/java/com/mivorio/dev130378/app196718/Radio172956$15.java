package com.mivorio.dev130378.app196718;

final class Radio172956$15 implements TrackInfoListener {
    
    final Radio172956 radio;
    final AudioItem item;
    
    Radio172956$15(Radio172956 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only error codes -3 and -1 record the message in lastBadUrl. Other errors are ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            radio.lastBadUrl = message;
        }
    }
}
