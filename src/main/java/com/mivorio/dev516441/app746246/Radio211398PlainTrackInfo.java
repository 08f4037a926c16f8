package com.mivorio.dev516441.app746246;

final class Radio211398Closure17 implements Runnable {
	
	final Radio211398 radio;
	final AudioItem item;
	

	Radio211398Closure17(Radio211398 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio211398.access$5200(radio);
		Radio211398.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio211398.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
