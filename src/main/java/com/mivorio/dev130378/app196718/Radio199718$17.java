package com.mivorio.dev130378.app196718;

final class Radio199718$17 implements Runnable {
   final Radio199718 radio;
   final AudioItem item;

   Radio199718$17(Radio199718 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      this.radio.clearTrackInfo();
      this.radio.refreshTrackInfoView();
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.updateTrackFields();
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
