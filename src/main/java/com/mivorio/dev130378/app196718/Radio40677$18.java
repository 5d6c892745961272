package com.mivorio.dev130378.app196718;

import android.widget.Toast;

final class Radio40677$18 implements Runnable {
    final Radio40677 radio;

    Radio40677$18(Radio40677 activity) {
        radio = activity;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
