/*
 * InfoListener that copies artist, album and year from a TrackInfo into the activity's track-info
 * fields, or blanks them when the result is null, then closes dialog 3 and opens dialog 2.
 */
package com.mivorio.dev516441.app746246;

final class Radio211401TrackInfoListener
	implements InfoListener
{

	final Radio211401 activity;
	final AudioItem item;

	Radio211401TrackInfoListener(Radio211401 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, showing only the item's title and description.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(2);
	}
}
