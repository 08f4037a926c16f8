/*
 * Receives the outcome of a remote info lookup for one item. A result goes to the radio's
 * showTrackInfo. An HTTP or not-a-status-line error stores the failing URL in the radio's
 * lastBadUrl, and any other error code is ignored.
 */
package com.mivorio.dev516441.app746246;

final class Radio211404StreamInfoListener implements RemoteInfoTask.ResultListener {
    final Radio211404 radio;
    final AudioItem item;

    Radio211404StreamInfoListener(Radio211404 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        radio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        switch (code) {
            case RemoteInfoTask.ERROR_HTTP:
            case RemoteInfoTask.ERROR_NOT_STATUS_LINE:
                radio.lastBadUrl = url;
                break;
            default:
        }
    }
}
