package com.mivorio.dev516441.app746246;

final class Radio211407Closure15 implements RemoteInfoTask.ResultListener {
    final Radio211407 radio;
    final AudioItem item;

    Radio211407Closure15(Radio211407 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        Radio211407.access$3100(radio, item, trackmetadata);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        radio.lastBadHtml = html;
    }
}
