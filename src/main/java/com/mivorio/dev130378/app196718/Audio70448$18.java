package com.mivorio.dev130378.app196718;

/**
 * Fallback that shows only the item's own title and description, with every looked-up field blank.
 */
final class Audio70448$18 implements Runnable {
	final AudioItem audioItem;

	final Audio70448 outer;

	Audio70448$18(Audio70448 paramAudio70448, AudioItem paramAudioItem) {
		this.outer = paramAudio70448;
		this.audioItem = paramAudioItem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audio70448.access$5300(this.outer);
		Audio70448.access$5500(this.outer);
		this.outer.trackInfoTitle = this.audioItem.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.audioItem.description;
		Audio70448.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
