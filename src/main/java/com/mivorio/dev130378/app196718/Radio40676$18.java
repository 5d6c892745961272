package com.mivorio.dev130378.app196718;

import android.widget.Toast;

final class Radio40676$18
  implements Runnable
{
  final Radio40676 radio;

  Radio40676$18(Radio40676 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
