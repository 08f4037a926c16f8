package com.mivorio.dev516441.app746246;

final class Radio211399$16 implements InfoListener
{
	final Radio211399 radio;
	final AudioItem item;

	Radio211399$16(Radio211399 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		radio.removeDialog(3);
		Radio211399.access$5200(radio);
		radio.trackTitle = item.title;
		if (trackinfo != null)
		{
			radio.trackArtist = trackinfo.artist;
			radio.trackAlbum = trackinfo.album;
			radio.trackYear = trackinfo.year;
		} else
		{
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio211399.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio211399.access$5400(radio);
		radio.showDialog(2);
	}
}
