/*
 * Receives one stream item's metadata lookup. A result goes to the activity's showTrackInfo. An
 * HTTP or status-line error stores the URL in lastBadUrl, and any other error is ignored.
 */
package com.mivorio.dev516441.app746246;

final class Radio211399StreamInfoListener implements RemoteInfoTask.ResultListener
{
	final Radio211399 radio;
	final AudioItem item;

	Radio211399StreamInfoListener(Radio211399 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata trackmetadata)
	{
		radio.showTrackInfo(item, trackmetadata);
	}

	@Override
	public final void onError(String url, int code)
	{
		if (code == RemoteInfoTask.ERROR_HTTP || code == RemoteInfoTask.ERROR_NOT_STATUS_LINE)
			radio.lastBadUrl = url;
	}
}
