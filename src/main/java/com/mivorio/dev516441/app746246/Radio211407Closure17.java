package com.mivorio.dev516441.app746246;

final class Radio211407Closure17 implements Runnable
{
    final Radio211407 radio;
    final AudioItem item;

    Radio211407Closure17(Radio211407 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio211407.access$5200(radio);
        Radio211407.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio211407.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
