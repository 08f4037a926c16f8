/*
 * Result listener for a RemoteInfoTask that hands fetched metadata for its item to the radio's
 * showTrackInfo. On an HTTP or not-a-status-line error it records the URL as lastBadUrl. It
 * ignores every other error.
 */
package com.mivorio.dev516441.app746246;

final class Radio211406StreamInfoListener implements RemoteInfoTask.ResultListener {
	final Radio211406 radio;
	final AudioItem item;
	
	Radio211406StreamInfoListener(Radio211406 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata trackMetadata)
	{
		radio.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(String url, int errCode)
	{
		if (errCode == RemoteInfoTask.ERROR_HTTP || errCode == RemoteInfoTask.ERROR_NOT_STATUS_LINE) {
			radio.lastBadUrl = url;
		}
	}
}
