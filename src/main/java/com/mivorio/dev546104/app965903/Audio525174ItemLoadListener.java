/*
 * Hands the result of loading one item to the owner activity, which shows the info with the item.
 */
package com.mivorio.dev546104.app965903;

final class Audio525174ItemLoadListener implements ItemLoader.LoadListener
{
	final Audio525174 owner;
	final AudioItem item;

	Audio525174ItemLoadListener(Audio525174 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onLoaded(TrackInfo2 audioInfo)
	{
		owner.showTrackInfo(item, audioInfo);
	}

	@Override
	public final void onLoadFailed(String s, int i)
	{
		// Only codes -3 and -1 store the text.
		if (i == -3 || i == -1)
		{
			owner.lastBadHtml = s;
		}
	}
}
