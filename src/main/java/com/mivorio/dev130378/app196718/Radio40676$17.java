package com.mivorio.dev130378.app196718;

/**
 * Shows dialog 2 with only the item's title and description.
 */
final class Radio40676$17
  implements Runnable
{
  final Radio40676 radio;
  final AudioItem item;

  Radio40676$17(Radio40676 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio40676.clearTrackInfoView(this.radio);
    // Unlike the loaded-info callback, the dialog is prepared before the fields are filled.
    Radio40676.prepareTrackInfoDialog(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // Blanked so values from an earlier track do not remain.
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio40676.updateTrackInfoView(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
