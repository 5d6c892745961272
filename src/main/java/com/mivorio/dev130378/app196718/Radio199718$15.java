package com.mivorio.dev130378.app196718;

/**
 * Only statuses -3 and -1 update statusMessage. Every other status value is ignored.
 */
final class Radio199718$15 implements TrackInfoFetcher.DownloadListener2 {
   final Radio199718 radio;
   final AudioItem item;

   Radio199718$15(Radio199718 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onDownloaded(TrackInfo2 info) {
      Radio199718.onTrackInfoDownloaded(this.radio, this.item, info);
   }

   @Override
   public final void onStatus(String message, int status) {
      if(status == -3) {
         this.radio.statusMessage = message;
         return;
      }

      if(status == -1) {
         this.radio.statusMessage = message;
         return;
      }
   }
}
