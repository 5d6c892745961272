package com.mivorio.dev130378.app196718;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

    TrackInfoFailedRunnable(Radio7831 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio7831 radio;
}
