package com.mivorio.dev130378.app196718;

final class Radio199718$16 implements TrackInfoCallback {
   final Radio199718 radio;
   final AudioItem item;

   Radio199718$16(Radio199718 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown. clearTrackInfo runs first, so nothing from
      // the previous track remains.
      this.radio.removeDialog(3);
      this.radio.clearTrackInfo();
      this.radio.trackInfoTitle = this.item.title;
      if(info != null) {
         this.radio.trackInfoArtist = info.artist;
         this.radio.trackInfoAlbum = info.album;
         this.radio.trackInfoYear = info.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.updateTrackFields();
      this.radio.showingTrackInfo = true;
      this.radio.refreshTrackInfoView();
      this.radio.showDialog(2);
   }
}
