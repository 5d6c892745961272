package com.mivorio.dev130378.app196718;

final class Radio162680$15 implements TrackInfoFetcher.ResultListener
{
    final Radio162680 this$0;
    final AudioItem val$item;

    Radio162680$15(Radio162680 radio162680, AudioItem audioitem)
    {
        this$0 = radio162680;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        Radio162680.access$3100(this$0, val$item, trackinfo2);
    }

    /**
     * Only codes -3 and -1 keep the message as lastBadHtml; other errors are ignored.
     */
    @Override
    public final void onError(String s, int i)
    {
        if (i != -3 && i != -1)
        {
            return;
        }
        this$0.lastBadHtml = s;
    }
}
