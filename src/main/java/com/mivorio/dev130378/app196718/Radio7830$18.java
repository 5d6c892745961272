package com.mivorio.dev130378.app196718;

import android.widget.Toast;

final class Radio7830$18
    implements Runnable
{

    final Radio7830 radio;

    Radio7830$18(Radio7830 radio7830)
    {
        radio = radio7830;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
