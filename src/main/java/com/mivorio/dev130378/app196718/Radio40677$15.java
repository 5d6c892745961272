package com.mivorio.dev130378.app196718;

final class Radio40677$15 implements RemoteInfoTask.ResultListener {
    final Radio40677 radio;
    final AudioItem item;

    Radio40677$15(Radio40677 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    @Override
    public final void onItemResolved(TrackInfo trackInfo) {
        Radio40677.showTrackInfo(radio, item, trackInfo);
    }

    @Override
    public final void onFilenameChanged(String value, int code) {
        // Only codes -3 and -1 record the value in lastBadHtml. Every other code is ignored.
        switch(code) {
        default:
            break;
        case -3:
        case -1:
            radio.lastBadHtml = value;
            break;
        }
    }
}
