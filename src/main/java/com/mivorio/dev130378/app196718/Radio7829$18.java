package com.mivorio.dev130378.app196718;

import android.widget.Toast;

final class Radio7829$18 implements Runnable {
    final /* synthetic */ Radio7829 this$0;

    Radio7829$18(Radio7829 radio7829) {
        this.this$0 = radio7829;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
