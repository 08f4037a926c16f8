/*
 * Posted runnable that fills the activity's track-info fields from the item alone, with a blank
 * artist, album, year and shoutcast. It then clears the task and pending item, resets the scroll
 * and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev516441.app746246;

final class Radio211398PlainTrackInfo implements Runnable {
	
	final Radio211398 radio;
	final AudioItem item;
	

	Radio211398PlainTrackInfo(Radio211398 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.currentTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
