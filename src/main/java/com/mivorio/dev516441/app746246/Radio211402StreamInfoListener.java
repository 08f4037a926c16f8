/*
 * Remote-info listener for Radio211402: results are forwarded to showTrackInfo, and an error
 * reaches lastBadUrl only for the two codes listed in onError.
 */
package com.mivorio.dev516441.app746246;

final class Radio211402StreamInfoListener
        implements RemoteInfoTask.ResultListener {
    final Radio211402 owner;
    final AudioItem item;

    Radio211402StreamInfoListener(Radio211402 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Every code except ERROR_HTTP and ERROR_NOT_STATUS_LINE returns at default; those two
        // fall out of the switch to the assignment below.
        switch (code) {
            default:
                return;
            case RemoteInfoTask.ERROR_HTTP:
            case RemoteInfoTask.ERROR_NOT_STATUS_LINE:
        }
        this.owner.lastBadUrl = url;
    }
}
