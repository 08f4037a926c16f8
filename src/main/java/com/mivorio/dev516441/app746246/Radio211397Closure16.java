package com.mivorio.dev516441.app746246;

final class Radio211397Closure16 implements InfoListener {
	final Radio211397 radio;
	final AudioItem item;

	Radio211397Closure16(Radio211397 radio211397, AudioItem audioItem) {
		radio = radio211397;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		radio.removeDialog(3);
		Radio211397.access$5200(radio);
		radio.trackInfoTitle = item.title;
		if (track != null) {
			radio.trackInfoArtist = track.artist;
			radio.trackInfoAlbum = track.album;
			radio.trackInfoYear = track.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio211397.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio211397.access$5400(radio);
		radio.showDialog(2);
	}
}
