/*
 * Receives one stream item's metadata lookup. A result is passed to the activity's showTrackInfo.
 * An HTTP or status-line error records the URL in lastBadUrl, and any other error is ignored.
 */
package com.mivorio.dev516441.app746246;

final class Radio211397StreamInfoListener implements RemoteInfoTask.ResultListener {
	final Radio211397 radio;
	final AudioItem item;

	Radio211397StreamInfoListener(Radio211397 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		radio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int code) {
		if (code == RemoteInfoTask.ERROR_HTTP || code == RemoteInfoTask.ERROR_NOT_STATUS_LINE) radio.lastBadUrl = url;
	}
}
