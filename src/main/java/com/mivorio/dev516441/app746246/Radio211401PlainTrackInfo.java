/*
 * Runnable that fills the activity's track-info fields from the item's title and description only,
 * blanks the metadata fields, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev516441.app746246;

final class Radio211401PlainTrackInfo
	implements Runnable
{

	final Radio211401 activity;
	final AudioItem item;

	Radio211401PlainTrackInfo(Radio211401 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Clearing the task and the pending item first marks the lookup as finished.
		activity.trackInfoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
