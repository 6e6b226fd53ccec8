/*
 * Receives fetched track info and shows it in dialog 2 after removing dialog 3, taking title and
 * description from the item and artist, album and year from the result.
 */
package com.torveza.newsongs;

final class ShowTrackInfoCallback
 implements TrackInfoCallback {

	final Audio539349 audio;
	final AudioItem   item;

	/* package */ ShowTrackInfoCallback(
		Audio539349 audio, 
		AudioItem item
	) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		audio.removeDialog(3);
		audio.callbackDisplayTrackInfo();
		audio.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with the three fetched fields blank.
		if (track != null) {
			audio.trackInfoArtist = track.artist;
			audio.trackInfoAlbum  = track.album;
			audio.trackInfoYear   = track.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum  = "";
			audio.trackInfoYear   = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		audio.callbackSetTrackInfoScrollListener();
		audio.showingTrackInfo = true;
		// Buttons are created after all fields are set, unlike in ShowBasicTrackInfo.
		audio.callbackCreateTrackInfoButtons();
		audio.showDialog(2);
	}

}
