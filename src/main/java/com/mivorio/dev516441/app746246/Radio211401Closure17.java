package com.mivorio.dev516441.app746246;

final class Radio211401Closure17
	implements Runnable
{

	final Radio211401 activity;
	final AudioItem item;

	Radio211401Closure17(Radio211401 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Radio211401.access$5200(activity);
		Radio211401.access$5400(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Radio211401.access$5000(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
