/*
 * Receives the TrackInfo for one item and fills the activity's track-info fields. Title and
 * description come from the item, and artist, album and year come from the result. It then clears
 * the fetch state and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev516441.app746246;

final class Radio211397TrackInfoListener implements InfoListener {
	final Radio211397 radio;
	final AudioItem item;

	Radio211397TrackInfoListener(Radio211397 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		// A null result still opens the info, with artist, album and year blank.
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
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
	}
}
