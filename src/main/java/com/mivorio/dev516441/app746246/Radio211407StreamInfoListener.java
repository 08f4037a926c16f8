/*
 * Receives a RemoteInfoTask outcome for one item: a result goes to radio.showTrackInfo with that
 * item, and some errors record the failing URL.
 */
package com.mivorio.dev516441.app746246;

final class Radio211407StreamInfoListener implements RemoteInfoTask.ResultListener {
    final Radio211407 radio;
    final AudioItem item;

    Radio211407StreamInfoListener(Radio211407 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata)
    {
        radio.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Connection errors may pass, so only HTTP and not-a-status-line errors keep the URL as
        // lastBadUrl.
        if (errorCode != RemoteInfoTask.ERROR_HTTP && errorCode != RemoteInfoTask.ERROR_NOT_STATUS_LINE) {
            return;
        }
        radio.lastBadUrl = url;
    }
}
