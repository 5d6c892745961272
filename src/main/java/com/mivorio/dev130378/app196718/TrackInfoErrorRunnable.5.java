package com.mivorio.dev130378.app196718;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final Radio7836 radio;
  
  TrackInfoErrorRunnable(Radio7836 radio) {
    this.radio = radio;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
