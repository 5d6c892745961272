package com.mivorio.dev130378.app196718;

final class TrackInfoResultListener
implements TrackInfoLookup.ResultListener
{

	final Radio40672 owner;
	final AudioItem item;

	TrackInfoResultListener(Radio40672 dr, AudioItem ai)
	{
		owner = dr;
		item = ai;
	}

    @Override
    public final void onTrackInfo(TrackInfo2 ti)
    {
    	owner.showTrackInfo(item, ti);
    }

	@Override
	public final void onError(String html, int errorType)
	{
        // Only error types -3 and -1 keep the returned html in owner.lastBadHtml. Every other type
        // is ignored.
        switch (errorType)
        {
        case -3:
        case -1:
            owner.lastBadHtml = html;
            break;

        case -2:
        case 0:
        default:
            break;
        }
	}
}
