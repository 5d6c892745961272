package com.mivorio.dev130378.app196718;

final class TrackInfoFallback implements Runnable {
  final Radio7836 radio;
  final AudioItem item;
  
  TrackInfoFallback(Radio7836 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  /**
   * Same dialog as a null result in TrackInfoReadyCallback. Only title and description come from
   * the item, and every other field is emptied.
   */
  @Override
  public final void run()
  {
	radio.removeDialog(3);
	
	Radio7836.clearTrackInfo(radio);
	
	Radio7836.prepareTrackInfoDialog(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    
    Radio7836.updateTrackInfoViews(this.radio);
    
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
