package com.mivorio.dev516441.app746246;

final class Radio211399$15 implements RemoteInfoTask.ResultListener
{
	final Radio211399 radio;
	final AudioItem item;

	Radio211399$15(Radio211399 radio, AudioItem item)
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
	public final void onError(String html, int code)
	{
		if (code == -3 || code == -1)
			radio.lastBadHtml = html;
	}
}
