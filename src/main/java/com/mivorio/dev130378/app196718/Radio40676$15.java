package com.mivorio.dev130378.app196718;

/**
 * Forwards track info from the download to the activity for this item.
 */
final class Radio40676$15
  implements Downloader.DownloadListener2
{
  final Radio40676 radio;
  final AudioItem item;

  Radio40676$15(Radio40676 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoReceived(TrackInfo2 info)
  {
    Radio40676.showTrackInfo(this.radio, this.item, info);
  }

  @Override
  public final void onError(String html, int statusCode)
  {
    // Only these two codes keep the returned html; other errors are ignored.
    if ((statusCode == -3) || (statusCode == -1))
      this.radio.lastBadHtml = html;
  }
}
