/*
 * InfoListener for Radio211402 that turns a lookup result into its track-info fields: title and
 * description come from the item, and artist, album and year come from the TrackInfo, or are blank
 * if it is null. It then drops the pending task and item, closes dialog 3 and opens dialog 2.
 */
package com.mivorio.dev516441.app746246;

final class Radio211402TrackInfoListener
        implements InfoListener {
    final Radio211402 owner;
    final AudioItem item;

    Radio211402TrackInfoListener(Radio211402 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingItem = null;
        this.owner.showDialog(2);
    }
}
