/*
 * Runnable for Radio211402 that fills its track-info fields from the item's title and description
 * alone, with every metadata field blank, clears the pending task and item, and swaps dialog 3 for
 * dialog 2.
 */
package com.mivorio.dev516441.app746246;

final class Radio211402PlainTrackInfo
        implements Runnable {
    final Radio211402 owner;
    final AudioItem item;

    Radio211402PlainTrackInfo(Radio211402 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Nulling pendingTask and pendingItem marks the lookup as finished.
        this.owner.pendingTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
