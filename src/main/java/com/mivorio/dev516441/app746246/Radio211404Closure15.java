package com.mivorio.dev516441.app746246;

final class Radio211404Closure15 implements RemoteInfoTask.ResultListener {
    final Radio211404 radio;
    final AudioItem item;

    Radio211404Closure15(Radio211404 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        Radio211404.access$3100(radio, item, metadata);
    }

    @Override
    public final void onError(String msg, int status) {
        switch (status) {
            case -3:
            case -1:
                radio.trackInfoError = msg;
                break;
            default:
        }
    }
}
