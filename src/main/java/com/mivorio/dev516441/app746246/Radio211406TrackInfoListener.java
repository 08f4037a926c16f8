/*
 * InfoListener that, when track info arrives, removes dialog 3 and clears the task and the pending
 * item. It copies artist, album and year from the result, or blanks them when the result is null,
 * and takes title and description from the item. It then resets the scroll and shows dialog 2.
 */
package com.mivorio.dev516441.app746246;

final class Radio211406TrackInfoListener implements InfoListener {
	final Radio211406 radio;
	final AudioItem item;
	
	Radio211406TrackInfoListener(Radio211406 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;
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
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);		
	}
}
