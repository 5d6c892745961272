package com.mivorio.dev130378.app196718;

/**
 * Shows only the item's own title and description, with the other fields blank.
 */
final class ShowTrackInfoRunnable
		implements Runnable {

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio7825.clearTrackInfo(radio);
		// Buttons are refreshed before showingTrackInfo is set to true.
		Radio7825.updateTrackInfoButtons(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio7825.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	final Radio7825  radio;
	final AudioItem  item;

	ShowTrackInfoRunnable(Radio7825 radio, AudioItem audioitem) {

		this.item = audioitem;
		this.radio = radio;
		}

}
