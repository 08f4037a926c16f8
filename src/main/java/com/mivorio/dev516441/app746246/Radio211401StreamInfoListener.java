/*
 * Result listener for a remote info lookup: a result goes straight to the activity's
 * showTrackInfo, while an HTTP or not-a-status-line error records the failing URL in lastBadUrl;
 * other error codes are ignored.
 */
package com.mivorio.dev516441.app746246;

final class Radio211401StreamInfoListener
	implements RemoteInfoTask.ResultListener
{

	final Radio211401 activity;
	final AudioItem item;

	Radio211401StreamInfoListener(Radio211401 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata trackMetadata)
	{
		activity.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(String url, int code)
	{
		if (code == RemoteInfoTask.ERROR_HTTP || code == RemoteInfoTask.ERROR_NOT_STATUS_LINE)
		{
			activity.lastBadUrl = url;
		}
	}
}
