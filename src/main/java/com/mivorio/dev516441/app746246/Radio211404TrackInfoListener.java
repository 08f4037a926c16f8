/*
 * Receives the tag lookup for one non-stream item. It closes dialog 3 and clears the radio's task
 * and pending item. Artist, album and genre come from the result, or are blank when it is null,
 * and title and description come from the item. It then shows dialog 2 scrolled to the top.
 */
package com.mivorio.dev516441.app746246;

final class Radio211404TrackInfoListener implements InfoListener {
    final Radio211404 radio;
    final AudioItem item;

    Radio211404TrackInfoListener(Radio211404 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackTitle = item.title;
        if (trackInfo != null) {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackGenre = trackInfo.genre;
        }
        else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackGenre = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingItem = null;
        radio.showDialog(2);
    }
}
