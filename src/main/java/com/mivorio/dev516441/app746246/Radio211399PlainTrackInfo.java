/*
 * Posted runnable that fills the activity's track fields from the item alone, with a blank artist,
 * album, year and shoutcast. It clears the fetch state, resets the scroll, and replaces the
 * GET_TRACK_INFO dialog with the TRACK_INFO dialog.
 */
package com.mivorio.dev516441.app746246;

final class Radio211399PlainTrackInfo implements Runnable
{
	final Radio211399 radio;
	final AudioItem item;

	Radio211399PlainTrackInfo(Radio211399 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(Radio211399.GET_TRACK_INFO);
		radio.currentTask = null;
		radio.pendingItem = null;
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(Radio211399.TRACK_INFO);
	}
}
