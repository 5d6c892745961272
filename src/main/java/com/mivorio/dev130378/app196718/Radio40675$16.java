package com.mivorio.dev130378.app196718;

final class Radio40675$16 implements TrackInfoCallback {
	final Radio40675 radio;
	final AudioItem item;

	Radio40675$16(Radio40675 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * With null info, artist, album and year are emptied so values from an earlier track are not
	 * shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		Radio40675.access$5200(radio);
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
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio40675.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio40675.access$5400(radio);
		radio.showDialog(2);
	}
}
