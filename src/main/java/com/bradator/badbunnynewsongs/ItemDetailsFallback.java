/*
 * Run as a Runnable against an Audio266829 screen, it closes the getting-track-info dialog, resets
 * track info state, fills only title and description from the item, blanks the rest and opens the
 * track info dialog.
 */
package com.bradator.badbunnynewsongs;

// Shows the audio item's own details when no track info could be requested.
final class ItemDetailsFallback implements Runnable {
	final Audio266829 audio;
	final AudioItem item;
	
	ItemDetailsFallback(Audio266829 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(Audio266829.DIALOG_GETTING_TRACK_INFO);
		audio.clearTrackInfoState();
		audio.refreshTrackInfoState();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Every field is assigned before this call so the dialog text reflects them.
		audio.updateTrackInfoText();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio266829.DIALOG_TRACK_INFO);
	}
}
