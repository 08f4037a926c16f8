package com.mivorio.dev516441.app746246;

final class Radio211401Closure16
	implements InfoListener
{

	final Radio211401 activity;
	final AudioItem item;

	Radio211401Closure16(Radio211401 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		Radio211401.access$5200(activity);
		activity.trackInfoTitle = item.title;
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
		Radio211401.access$5000(activity);
		activity.showingTrackInfo = true;
		Radio211401.access$5400(activity);
		activity.showDialog(2);
	}
}
