package com.mivorio.dev130378.app196718;

final class TrackInfoReadyCallback implements TrackInfoCallback {
  final Radio7836 radio;
  final AudioItem item;
  
  TrackInfoReadyCallback(Radio7836 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo ti)
  {
	radio.removeDialog(3);
	
	Radio7836.clearTrackInfo(radio);
	
	this.radio.trackInfoTitle = this.item.title;
    // A null result still shows the dialog, with empty artist, album and year rather than stale
    // values.
    if (ti != null)
    {
      this.radio.trackInfoArtist = ti.artist;
      this.radio.trackInfoAlbum = ti.album;
      this.radio.trackInfoYear = ti.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    
    Radio7836.updateTrackInfoViews(this.radio);
    
    this.radio.showingTrackInfo = true;
    
    // Prepared after the fields and views are filled, unlike TrackInfoFallback, which prepares
    // first.
    Radio7836.prepareTrackInfoDialog(this.radio);
    this.radio.showDialog(2);
  }
}
