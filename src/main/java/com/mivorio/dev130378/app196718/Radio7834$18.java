package com.mivorio.dev130378.app196718;

import android.widget.Toast;

final class Radio7834$18 implements Runnable {

    final /* synthetic */ Radio7834 this$0;

    Radio7834$18(final Radio7834 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast. A duration of 1 equals Toast.LENGTH_LONG.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
