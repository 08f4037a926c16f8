package com.mivorio.dev516441.app746246;

final class Radio211402$16
        implements InfoListener {
    final Radio211402 owner;
    final AudioItem item;

    Radio211402$16(Radio211402 paramRadio211402, AudioItem paramAudioItem) {
        owner = paramRadio211402;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        this.owner.removeDialog(3);
        Radio211402.access$5200(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (paramTrackInfo != null) {
            this.owner.trackInfoArtist = paramTrackInfo.artist;
            this.owner.trackInfoAlbum = paramTrackInfo.album;
            this.owner.trackInfoYear = paramTrackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio211402.access$5000(this.owner);
        this.owner.showingTrackInfo = true;
        Radio211402.access$5400(this.owner);
        this.owner.showDialog(2);
    }
}
