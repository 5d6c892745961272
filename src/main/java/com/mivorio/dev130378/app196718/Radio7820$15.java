package com.mivorio.dev130378.app196718;

final class Radio7820$15
    implements RemoteInfoTask.ResultListener
{
    Radio7820$15(Radio7820 radio7820, AudioItem audioitem)
    {
        radio = radio7820;
        item = audioitem;
    }

    @Override
    public final void onResult( TrackInfo2 trackinfo2 )
    {
        radio.setDatabaseTrackinfo2( item, trackinfo2 );
    }

    @Override
    public final void onFailure( String html, int code )
    {
        // Only codes -3 and -1 store the returned html in lastBadHtml. Other failure codes are
        // ignored.
        if ( code != -3 && code != -1 )
        {
            return;
        } else
        {
            radio.lastBadHtml = html;
            return;
        }
    }

    final Radio7820 radio;
    final AudioItem item;
}
