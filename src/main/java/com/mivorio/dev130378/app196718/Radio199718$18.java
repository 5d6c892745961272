package com.mivorio.dev130378.app196718;

import android.widget.Toast;

final class Radio199718$18 implements Runnable {
   final Radio199718 radio;

   Radio199718$18(Radio199718 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      // Removes dialog 3 first. The value 1 is Toast.LENGTH_LONG.
      Toast toast = Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1);
      toast.show();
   }
}
