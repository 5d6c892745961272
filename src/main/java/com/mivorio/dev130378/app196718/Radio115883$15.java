package com.mivorio.dev130378.app196718;

/**
 * Download listener tied to one screen and one audio item.
 */
final class Radio115883$15 implements Downloader.DownloadListener2 {
    final Radio115883 radio;
    final AudioItem item;
    
    Radio115883$15(Radio115883 paramRadioScreen, AudioItem paramAudioItem) {
        radio = paramRadioScreen;
        item = paramAudioItem;
    }
    
    @Override
    public final void onTrackInfoDownloaded(TrackInfo2 paramTrackInfo2) {
        Radio115883.showTrackInfo(radio, item, paramTrackInfo2);
    }
    
    @Override
    public final void onResult(String info, int code) {
        // only result codes -3 and -1 keep the returned text
        switch (code) {
        case -3:
        case -1:
            // Replaces any earlier text; other codes leave lastBadHtml unchanged.
            radio.lastBadHtml = info;
            break;
        }
    }
}
