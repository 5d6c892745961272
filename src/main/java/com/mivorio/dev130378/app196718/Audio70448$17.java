package com.mivorio.dev130378.app196718;

final class Audio70448$17 implements TrackInfoCallback {
	final AudioItem audioItem;
final Audio70448 outer;

	Audio70448$17(Audio70448 paramAudio70448, AudioItem paramAudioItem) {
		this.outer = paramAudio70448;
		this.audioItem = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		// The progress dialog (3) is removed before the track info dialog (2) is shown.
		this.outer.removeDialog(3);
		Audio70448.access$5300(this.outer);
		this.outer.trackInfoTitle = this.audioItem.title;
		// With no track info, artist, album and year become empty strings rather than null.
		if (paramTrackInfo != null) {
			this.outer.trackInfoArtist = paramTrackInfo.artist;
			this.outer.trackInfoAlbum = paramTrackInfo.album;
			this.outer.trackInfoYear = paramTrackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.audioItem.description;
		Audio70448.access$5100(this.outer);
		// The flag is set before dialog 2 is shown.
		this.outer.showingTrackInfo = true;
		Audio70448.access$5500(this.outer);
		this.outer.showDialog(2);
	}
}
