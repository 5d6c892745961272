package com.mivorio.dev130378.app196718;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	
	final Radio40672 owner;
	
	TrackInfoErrorTask(Radio40672 dr) {
		
		owner = dr;
	}
	
    @Override
    public final void run() {
    	
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

}
