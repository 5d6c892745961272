package com.mivorio.dev130378.app196718;

import android.widget.Toast;

final class Radio7822$18 implements Runnable {
    final Radio7822 outer;

    Radio7822$18(Radio7822 this$0) {
        outer = this$0;
    }

    @Override
    public final void run() {
        // Only the dialog is removed here, and no trackInfo field changes.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
