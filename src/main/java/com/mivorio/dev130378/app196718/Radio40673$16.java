package com.mivorio.dev130378.app196718;

final class Radio40673$16 implements TrackInfoCallback {
	final Radio40673 radio;
	final AudioItem item;

	Radio40673$16(Radio40673 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

   /**
    * Shows track details for the item. If info is null, artist, album and year become empty
    * strings rather than null.
    */
   @Override
   public final void onTrackInfo(TrackInfo info) {
	   radio.removeDialog(3);
	   Radio40673.access$5200(radio);
	   radio.trackInfoTitle = item.title;
	   if (info != null) {
		   radio.trackInfoArtist = info.artist;
		   radio.trackInfoAlbum = info.album;
		   radio.trackInfoYear = info.year;
	   } else {
		   radio.trackInfoArtist = "";
		   radio.trackInfoAlbum = "";
		   radio.trackInfoYear = "";
	   }
	   // No Shoutcast data is available in this path, so that field is always blank.
	   radio.trackInfoShoutcast = "";
	   radio.trackInfoDescription = item.description;
	   Radio40673.access$5000(radio);
	   radio.trackInfoShowing = true;
	   Radio40673.access$5400(radio);
	   radio.showDialog(2);
   }
}
