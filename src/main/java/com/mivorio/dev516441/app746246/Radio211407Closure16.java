package com.mivorio.dev516441.app746246;

final class Radio211407Closure16 implements InfoListener {
    final Radio211407 radio;
    final AudioItem item;

    Radio211407Closure16(Radio211407 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio211407.access$5200(radio);
        radio.trackInfoTitle = item.title;
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio211407.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio211407.access$5400(radio);
        radio.showDialog(2);
    }
}
