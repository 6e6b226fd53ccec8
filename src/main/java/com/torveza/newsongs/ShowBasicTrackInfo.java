/*
 * Runnable that replaces dialog 3 with dialog 2 on audio, filling the track-info fields only from
 * the item's title and description and blanking artist, album, year and shoutcast.
 */
package com.torveza.newsongs;

final class ShowBasicTrackInfo
 implements Runnable {

	final Audio539349 audio;
	final AudioItem   item;

	ShowBasicTrackInfo(
		Audio539349 audio, 
		AudioItem item
	) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.callbackDisplayTrackInfo();
		audio.callbackCreateTrackInfoButtons();
		audio.trackInfoTitle = this.item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum  = "";
		audio.trackInfoYear   = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		audio.callbackSetTrackInfoScrollListener();
		audio.showingTrackInfo = true;
		// Every field is set before showDialog, so the dialog reads current values when it is
		// shown.
		audio.showDialog(2);
	}

}
