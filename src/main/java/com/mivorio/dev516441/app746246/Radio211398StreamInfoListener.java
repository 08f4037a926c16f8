package com.mivorio.dev516441.app746246;

final class Radio211398Closure15 implements RemoteInfoTask.ResultListener {
	
	final Radio211398 radio;
	final AudioItem item;

	Radio211398Closure15(Radio211398 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata trackmetadata) {
		Radio211398.access$3100(radio, item, trackmetadata);
	}

	@Override
	public final void onError(String s, int i) {
		if (i == -3 || i == -1)
			radio.lastBadHtml = s;
	}
}
