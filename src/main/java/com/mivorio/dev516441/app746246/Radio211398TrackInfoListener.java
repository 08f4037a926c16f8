package com.mivorio.dev516441.app746246;

final class Radio211398Closure16 implements InfoListener {
	
	final Radio211398 radio;
	final AudioItem item;

	Radio211398Closure16(Radio211398 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		radio.removeDialog(3);
		Radio211398.access$5200(radio);
		radio.trackInfoTitle = item.title;
		if (trackinfo != null) {
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio211398.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio211398.access$5400(radio);
		radio.showDialog(2);
	}
}
