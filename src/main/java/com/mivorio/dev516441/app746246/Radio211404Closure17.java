package com.mivorio.dev516441.app746246;

final class Radio211404Closure17 implements Runnable {
    final Radio211404 radio;
    final AudioItem item;

    Radio211404Closure17(Radio211404 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio211404.access$5200(radio);
        Radio211404.access$5400(radio);
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackGenre = "";
        radio.trackComment = "";
        radio.trackDescription = item.description;
        Radio211404.access$5000(radio);
        radio.trackInfoReady = true;
        radio.showDialog(2);
    }
}
