package com.bradator.badbunnynewsongs;

// Shows the audio item's own details when no track info could be requested.
final class Audio266829$18 implements Runnable {   	 	
	final Audio266829 audio;
	final AudioItem item;
	
	Audio266829$18(Audio266829 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfoState();
		// Unlike the track-info callback, the state is refreshed before the fields are filled and
		// before showingTrackInfo is set.
		audio.refreshTrackInfoState();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Runs only after every field has been assigned.
		audio.updateTrackInfoText();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
