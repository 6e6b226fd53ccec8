/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.torveza.newsongs;

import android.widget.Toast;

final class ShowTrackInfoError
 implements Runnable {

	final Audio539349 audio;

	ShowTrackInfoError(
		Audio539349 audio
	) {
		super();
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
