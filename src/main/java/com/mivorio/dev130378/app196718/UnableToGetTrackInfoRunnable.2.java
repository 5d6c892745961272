package com.mivorio.dev130378.app196718;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable
        implements Runnable {
    UnableToGetTrackInfoRunnable(final Radio7824 main) {
        radio = main;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Radio7824 is the Context for the toast. Nothing is saved and no dialog is opened.
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    private final Radio7824 radio;
}
