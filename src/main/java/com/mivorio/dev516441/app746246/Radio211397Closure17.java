package com.mivorio.dev516441.app746246;

final class Radio211397Closure17 implements Runnable {
	final Radio211397 radio;
	final AudioItem item;

	Radio211397Closure17(Radio211397 radio211397, AudioItem audioItem) {
		radio = radio211397;
		item = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio211397.access$5200(radio);
		Radio211397.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio211397.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
