package com.mivorio.dev516441.app746246;

final class Radio211402$15
        implements RemoteInfoTask.ResultListener {
    final Radio211402 owner;
    final AudioItem item;

    Radio211402$15(Radio211402 paramRadio211402, AudioItem paramAudioItem) {
        owner = paramRadio211402;
        item = paramAudioItem;
    }

    @Override
    public final void onResult(TrackMetadata paramTrackMetadata) {
        Radio211402.access$3100(this.owner, this.item, paramTrackMetadata);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        switch (paramInt) {
            default:
                return;
            case -3:
            case -1:
        }
        this.owner.lastBadUrl = paramString;
    }
}
