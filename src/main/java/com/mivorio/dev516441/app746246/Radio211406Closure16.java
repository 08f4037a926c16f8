package com.mivorio.dev516441.app746246;

final class Radio211406Closure16 implements InfoListener {
	final Radio211406 radio;
	final AudioItem item;
	
	Radio211406Closure16(Radio211406 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		Radio211406.access$5200(radio);
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio211406.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio211406.access$5400(radio);
		radio.showDialog(2);		
	}
}
