package com.mivorio.dev130378.app196718;

import android.widget.Toast;

final class Radio7820$18
    implements Runnable
{

    Radio7820$18(Radio7820 radio7820)
    {
        radio = radio7820;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, com.mivorio.dev130378.app196718.R.string.unable_to_get_track_info, 1).show();
    }

    final Radio7820 radio;
}
