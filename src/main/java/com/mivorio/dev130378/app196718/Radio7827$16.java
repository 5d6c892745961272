package com.mivorio.dev130378.app196718;

final class Radio7827$16
  implements TrackInfoCallback
{
  final Radio7827 radio;
  final AudioItem item;

  Radio7827$16(Radio7827 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.radio.removeDialog(3);
    Radio7827.access$5200(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // The shoutcast field is cleared in every case.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio7827.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    Radio7827.access$5400(this.radio);
    this.radio.showDialog(2);
  }
}
