package com.mivorio.dev130378.app196718;

import android.widget.Toast;

final class Radio115883$18 implements Runnable {
    final Radio115883 radio;
    
    Radio115883$18(Radio115883 paramRadioScreen) {
        radio = paramRadioScreen;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        // Dialog 3 is removed first, then a long toast reports that track info is unavailable.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 
                Toast.LENGTH_LONG).show();
    }
}
