package com.mivorio.dev130378.app196718;

import android.widget.Toast;

// Display Toast that no track info is available.
final class Radio7823$18 implements Runnable {
    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Radio7823$18(Radio7823 r) {
        outer = r;
    }

    final Radio7823 outer;
}
