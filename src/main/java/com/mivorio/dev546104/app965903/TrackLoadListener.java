/*
 * Load callback that hands a successful result and its item to owner.showTrackInfo, and on failure
 * only keeps the returned HTML.
 */
package com.mivorio.dev546104.app965903;

final class TrackLoadListener implements ItemLoader.LoadListener {
	final Audio525169 owner;
	final AudioItem item;
	
	TrackLoadListener(Audio525169 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev546104.app965903.ItemLoader.LoadListener#onLoaded(com.mivorio.dev546104.app965903.TrackInfo2)
	 */
	@Override
	public final void onLoaded(TrackInfo2 info) {
		owner.showTrackInfo(item, info);
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev546104.app965903.ItemLoader.LoadListener#onLoadFailed(java.lang.String, int)
	 */
	@Override
	public final void onLoadFailed(String html, int statusCode) {
		// Only codes -3 and -1 store the HTML; other failure codes leave lastBadHtml as it was.
		if(statusCode == -3 || statusCode == -1) {
			owner.lastBadHtml = html;
		}
	}
}
