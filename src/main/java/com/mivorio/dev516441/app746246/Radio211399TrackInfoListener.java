/*
 * Receives the TrackInfo for one item and fills the activity's track fields. Title and description
 * come from the item, and artist, album and year come from the result. It clears the fetch state
 * and replaces the GET_TRACK_INFO dialog with TRACK_INFO.
 */
package com.mivorio.dev516441.app746246;

final class Radio211399TrackInfoListener implements InfoListener
{
	final Radio211399 radio;
	final AudioItem item;

	Radio211399TrackInfoListener(Radio211399 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		radio.removeDialog(Radio211399.GET_TRACK_INFO);
		radio.currentTask = null;
		radio.trackTitle = item.title;
		// A null result still opens the info, with artist, album and year blank.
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
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(Radio211399.TRACK_INFO);
	}
}
