package com.mivorio.dev130378.app196718;

import android.widget.Toast;

final class Radio162680$18
    implements Runnable
{

    final Radio162680 this$0;

    Radio162680$18(Radio162680 radio162680)
    {
        this$0 = radio162680;
    }

    /**
     * Closes dialog 3 and reports the failure in a toast of duration 1.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
