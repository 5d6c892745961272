package com.mivorio.dev130378.app196718;

final class Radio7827$15
  implements TrackInfoDownloader.DownloadListener2
{
  final Radio7827 radio;
  final AudioItem item;

  Radio7827$15(Radio7827 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Only error codes -3 and -1 keep the html in lastBadHtml. Every other code is ignored.
    if ((code != -3) && (code != -1)) {
      return;
    }
    this.radio.lastBadHtml = html;
  }
  
  @Override
  public final void onInfoLoaded(TrackInfo2 info)
  {
    Radio7827.access$3100(this.radio, this.item, info);
  }
}
