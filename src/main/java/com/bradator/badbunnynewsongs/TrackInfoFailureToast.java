package com.bradator.badbunnynewsongs;

import android.widget.Toast;

// Here if the track info could not be obtained.
final class TrackInfoFailureToast implements Runnable {
	final Audio266829 audio;
	
	TrackInfoFailureToast(Audio266829 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// The pending dialog is removed before the toast so the two do not appear together.
		audio.removeDialog(Audio266829.DIALOG_GETTING_TRACK_INFO);
	    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  	}
}
