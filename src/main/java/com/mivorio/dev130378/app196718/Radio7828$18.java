package com.mivorio.dev130378.app196718;

import android.widget.Toast;

final class Radio7828$18 implements Runnable {
    final Radio7828 radio;

    Radio7828$18(Radio7828 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
