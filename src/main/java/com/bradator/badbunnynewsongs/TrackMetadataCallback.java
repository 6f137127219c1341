package com.bradator.badbunnynewsongs;

// Receives the track info requested for an audio item and shows it.
final class TrackMetadataCallback implements TrackMetadataListener {
	final Audio266829 audio;
	final AudioItem item;
	
	TrackMetadataCallback(Audio266829 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata trackInfo) {
		// removeDialog rather than dismiss, so the dialog is created again the next time it is
		// shown.
		audio.removeDialog(Audio266829.DIALOG_GETTING_TRACK_INFO);
		audio.clearTrackInfoState();
		audio.trackInfoTitle = item.title;
		// A null result gives empty strings, so the dialog hides those rows.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// All fields must be assigned before the dialog is built, and the info dialog is shown last.
		audio.updateTrackInfoText();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoState();
		audio.showDialog(Audio266829.DIALOG_TRACK_INFO);
	}
}
