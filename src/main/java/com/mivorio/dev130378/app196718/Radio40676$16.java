package com.mivorio.dev130378.app196718;

final class Radio40676$16
  implements TrackInfoCallback
{
  final Radio40676 radio;
  final AudioItem item;

  Radio40676$16(Radio40676 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo info)
  {
    // Removes dialog 3 before dialog 2 is shown.
    this.radio.removeDialog(3);
    Radio40676.clearTrackInfoView(this.radio);
    this.radio.trackInfoTitle = this.item.title;

    // With no info the fields are blanked, so nothing left over from a previous item is shown.
    if (info != null)
    {
      this.radio.trackInfoArtist = info.artist;
      this.radio.trackInfoAlbum = info.album;
      this.radio.trackInfoYear = info.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }

    // Always cleared because this path has no Shoutcast data.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio40676.updateTrackInfoView(this.radio);
    this.radio.showingTrackInfo = true;
    Radio40676.prepareTrackInfoDialog(this.radio);
    this.radio.showDialog(2);
  }
}
