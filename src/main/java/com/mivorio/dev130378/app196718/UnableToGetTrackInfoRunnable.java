package com.mivorio.dev130378.app196718;

import android.widget.Toast;

/**
 * Hides the 'getting track info' dialog and tells the user that no track info is available.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
    final Radio7818 radio;

    UnableToGetTrackInfoRunnable(final Radio7818 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        final Toast toast;

        // The progress dialog is removed before the toast. The activity serves as the toast's
        // context.
        radio.removeDialog(3);
        toast = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
// kate: space-indent on; indent-width 4; mixedindent off; indent-mode normal;
// vim: ts=4:sw=4:sts=4:et:ai
