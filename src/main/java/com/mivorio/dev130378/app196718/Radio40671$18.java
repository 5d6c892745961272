package com.mivorio.dev130378.app196718;

import android.widget.Toast;

final class Radio40671$18 implements Runnable {
    final Radio40671 radio;

    Radio40671$18(Radio40671 radio40671) {
        this.radio = radio40671;
    }

    @Override
    public final void run() {
        // Only closes the dialog and tells the user; the track info fields are left as they were.
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
