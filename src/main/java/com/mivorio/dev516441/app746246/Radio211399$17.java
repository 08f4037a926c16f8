package com.mivorio.dev516441.app746246;

final class Radio211399$17 implements Runnable
{
	final Radio211399 radio;
	final AudioItem item;

	Radio211399$17(Radio211399 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio211399.access$5200(radio);
		Radio211399.access$5400(radio);
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio211399.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
