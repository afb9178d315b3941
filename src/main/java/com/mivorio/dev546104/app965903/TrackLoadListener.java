package com.mivorio.dev546104.app965903;

final class TrackLoadListener implements LoadListener {
	final Audio525169 owner;
	final AudioItem item;
	
	TrackLoadListener(Audio525169 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev546104.app965903.LoadListener#onAudioInfoLoaded(com.mivorio.dev546104.app965903.AudioInfo)
	 */
	@Override
	public final void onAudioInfoLoaded(AudioInfo info) {
		owner.showTrackInfo(item, info);
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev546104.app965903.LoadListener#onLoadError(java.lang.String, int)
	 */
	@Override
	public final void onLoadError(String html, int statusCode) {
		// The returned HTML is kept on the owner only for status codes -3 and -1. Other error
		// codes are dropped.
		if(statusCode == -3 || statusCode == -1) {
			owner.lastBadHtml = html;
		}
	}
}
