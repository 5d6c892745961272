package com.mivorio.dev130378.app196718;

import android.widget.Toast;

final class Radio7827$18
  implements Runnable
{
  final Radio7827 radio;

  Radio7827$18(Radio7827 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // The duration value 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
