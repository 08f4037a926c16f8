package com.mivorio.dev516441.app746246;

final class Radio211406Closure15 implements RemoteInfoTask.ResultListener {
	final Radio211406 radio;
	final AudioItem item;
	
	Radio211406Closure15(Radio211406 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata trackMetadata)
	{
		Radio211406.access$3100(radio, item, trackMetadata);
	}

	@Override
	public final void onError(String html, int errCode)
	{
		if (errCode == -3 || errCode == -1) {
			radio.lastBadHtml = html;
		}
	}
}
