package com.mivorio.dev130378.app196718;

import android.widget.Toast;

final class Radio7833$18
implements Runnable {

	final Radio7833 owner;

	Radio7833$18(Radio7833 owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		// The dialog is removed before the toast appears, so both are never on screen together.
		owner.removeDialog(3);
		Toast.makeText(owner, 
			R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
