package com.mivorio.dev130378.app196718;

import android.widget.Toast;

final class Radio7819$18
	implements Runnable
{

	final Radio7819 radio;


	Radio7819$18(Radio7819 radio7819)
	{
		radio = radio7819;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed first, as in the other track info handlers.
		radio.removeDialog(3);
		// 1 equals Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
