package com.mivorio.dev516441.app746246;

final class Radio211401Closure15
	implements RemoteInfoTask.ResultListener
{

	final Radio211401 activity;
	final AudioItem item;

	Radio211401Closure15(Radio211401 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata trackMetadata)
	{
		Radio211401.access$3100(activity, item, trackMetadata);
	}

	@Override
	public final void onError(String html, int code)
	{
		if (code == -3 || code == -1)
		{
			activity.lastBadHtml = html;
		}
	}
}
