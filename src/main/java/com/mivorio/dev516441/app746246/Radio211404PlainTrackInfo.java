/*
 * Runs on the UI thread when a track's details can't be read. It closes dialog 3 and clears the
 * radio's task and pending item. It then fills the info fields from the item's title and
 * description, leaves the rest blank and shows dialog 2 scrolled to the top.
 */
package com.mivorio.dev516441.app746246;

final class Radio211404PlainTrackInfo implements Runnable {
    final Radio211404 radio;
    final AudioItem item;

    Radio211404PlainTrackInfo(Radio211404 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingItem = null;
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackGenre = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
