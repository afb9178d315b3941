/*
 * Hands the outcome of one item load back to the activity.
 */
package com.mivorio.dev546104.app965903;

final class Audio525162ItemLoadListener implements ItemLoader.LoadListener {
	final Audio525162 activity;
	final AudioItem item;
	
	Audio525162ItemLoadListener(Audio525162 audio525162,AudioItem audioItem) {
		super();
		this.activity = audio525162;
		this.item = audioItem;
	}
	
	@Override
	public final void onLoaded(TrackInfo2 audioInfo) {
		this.activity.showTrackInfo(this.item,audioInfo);
	}
	
	@Override
	public final void onLoadFailed(String string,int i){
		// Codes -3 and -1 keep the text in lastBadHtml; any other code is ignored.
		if(i==-3||i==-1)
			this.activity.lastBadHtml=string;
	}
	
}
