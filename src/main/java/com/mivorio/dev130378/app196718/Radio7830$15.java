package com.mivorio.dev130378.app196718;

final class Radio7830$15 implements Downloader.Callback
{
    final Radio7830 radio;
    final AudioItem item;

    Radio7830$15(Radio7830 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onSuccess(TrackInfo2 info)
    {
        Radio7830.access$3100(radio, item, info);
    }

    @Override
    public final void onError(String errorMessage, int errorCode)
    {
        // Only codes -1 and -3 keep the message, as lastBadHtml. Code -2 and all other codes are
        // ignored.
        switch (errorCode)
        {
        case -3: 
        case -1: 
            radio.lastBadHtml = errorMessage;
            break;

        case -2: 
        default: 
            break;
        }
    }
}
