package com.mivorio.dev130378.app196718;

import android.widget.Toast;

final class Radio7826$18
	implements Runnable
{
	final Radio7826 activity;

	Radio7826$18(Radio7826 radio)
	{
		activity = radio;
	}

	@Override
	public final void run()
	{
		// Removes dialog 3 first, then reports the failure with a toast instead of showing track
		// info.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
