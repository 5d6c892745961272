package com.mivorio.dev130378.app196718;

final class Radio40678$16 implements TrackInfoCallback {
	final Radio40678 radio;

	final AudioItem item;

	Radio40678$16(Radio40678 radio$value, AudioItem audioItem) {
		radio = radio$value;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with the track details.
		radio.removeDialog(3);
		Radio40678.access$5200(radio);

		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		// The Shoutcast field is always cleared for this item.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio40678.access$5000(radio);
		// Set before showDialog(2) so the flag already holds while the dialog is built.
		radio.trackInfoShowing = true;
		Radio40678.access$5400(radio);

		radio.showDialog(2);
	}
}
