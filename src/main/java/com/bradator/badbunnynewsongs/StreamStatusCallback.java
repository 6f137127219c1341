package com.bradator.badbunnynewsongs;

// Receives the resolved source of an audio item so that its track info can be
// requested.
final class StreamStatusCallback implements DownloadListener.Callback {
	/**
	 * Both references are fixed at construction so the callback acts on this item only.
	 */
	final Audio266829 audio;
	final AudioItem item;
	
	StreamStatusCallback(Audio266829 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
   	@Override
	public final void onLoaded(ResolvedSource rs) {
   		// The source is passed on together with the item, and nothing else is done here.
   		audio.showTrackInfo(item, rs);
	}

	@Override
	public final void onError(String error, int statusCode) {
		// Only a bad status or a bad URL keeps the error text.
		if ((statusCode == DownloadListener.ERROR_BAD_STATUS) ||
			(statusCode == DownloadListener.ERROR_BAD_URL)) {
			// Any other status code leaves lastTrackInfoHtml unchanged.
			audio.lastTrackInfoHtml = error;
		}
		// The lookup is over either way: the progress dialog goes and a toast tells why.
		audio.clearTrackInfoState();
		new TrackInfoFailureToast(audio).run();
	}
}
