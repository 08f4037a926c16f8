package com.mivorio.dev516441.app746246;

final class Radio211406Closure17 implements Runnable {
	final Radio211406 radio;
	final AudioItem item;
	
	Radio211406Closure17(Radio211406 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio211406.access$5200(radio);
		Radio211406.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio211406.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
