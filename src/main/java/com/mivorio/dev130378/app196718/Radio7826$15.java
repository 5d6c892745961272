package com.mivorio.dev130378.app196718;

final class Radio7826$15
	implements RemoteInfoTask.ResultListener
{	
	final Radio7826 activity;
	final AudioItem item;

	Radio7826$15(Radio7826 radio, AudioItem audioitem)
	{
		activity = radio;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackInfo2 trackinfo2)
	{
		Radio7826.access$3100(activity, item, trackinfo2);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 record the URL in lastBadUrl. Any other code leaves it unchanged.
		if (i == -3 || i == -1)
			activity.lastBadUrl = s;
	}
}
