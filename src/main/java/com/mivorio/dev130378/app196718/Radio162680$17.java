package com.mivorio.dev130378.app196718;

final class Radio162680$17
    implements Runnable
{

    final Radio162680 this$0;
    final AudioItem val$item;

    Radio162680$17(Radio162680 radio162680, AudioItem audioitem)
    {
        this$0 = radio162680;
        val$item = audioitem;
    }

    /**
     * Same display as the loaded callback, but with only the item's title and description; every
     * looked-up field is blanked.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio162680.access$5200(this$0);
        Radio162680.access$5400(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio162680.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
