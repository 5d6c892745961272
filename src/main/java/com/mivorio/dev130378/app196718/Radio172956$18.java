package com.mivorio.dev130378.app196718;

import android.widget.Toast;

final class Radio172956$18 implements Runnable {
    
    final Radio172956 radio;

    Radio172956$18(Radio172956 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before the failure message is shown.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
