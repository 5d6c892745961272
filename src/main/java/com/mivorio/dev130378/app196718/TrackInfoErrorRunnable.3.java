package com.mivorio.dev130378.app196718;

import android.widget.Toast;

/**
 * Used when track info cannot be retrieved. It closes dialog 3 and shows a long toast.
 */
final class TrackInfoErrorRunnable implements Runnable
{
	final Radio7832 owner;

	TrackInfoErrorRunnable(Radio7832 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
