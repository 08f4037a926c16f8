package com.mivorio.dev516441.app746246;

final class Radio211397Closure15 implements RemoteInfoTask.ResultListener {
	final Radio211397 radio;
	final AudioItem item;

	Radio211397Closure15(Radio211397 radio211397, AudioItem audioItem) {
		radio = radio211397;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		Radio211397.access$3100(radio, item, metadata);
	}

	@Override
	public final void onError(String html, int errorID) {
		if (errorID == -3 || errorID == -1) radio.lastBadHtml = html;
	}
}
