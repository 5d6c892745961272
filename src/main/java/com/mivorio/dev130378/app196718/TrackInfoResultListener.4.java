package com.mivorio.dev130378.app196718;

/**
 * Failure codes -1 and -3 both fall through to keep the HTML in lastBadHtml. Any other code is
 * ignored.
 */
final class TrackInfoResultListener
        implements RemoteInfoTask.ResultListener {
    TrackInfoResultListener(final Radio7824 main, final AudioItem item) {
        radio = main;
        this.item = item;
    }

    @Override
    public final void onSuccess(final TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onFailure(final String html, final int errorCode) {
        switch (errorCode) {
            case -1:
            case -3: {
                radio.lastBadHtml = html;
            }
        }
    }

    private final Radio7824 radio;
    private final AudioItem item;
}
