package com.mivorio.dev516441.app746246;

final class Radio211404Closure16 implements InfoListener {
    final Radio211404 radio;
    final AudioItem item;

    Radio211404Closure16(Radio211404 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio211404.access$5200(radio);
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
        radio.trackComment = "";
        radio.trackDescription = item.description;
        Radio211404.access$5000(radio);
        radio.trackInfoReady = true;
        Radio211404.access$5400(radio);
        radio.showDialog(2);
    }
}
