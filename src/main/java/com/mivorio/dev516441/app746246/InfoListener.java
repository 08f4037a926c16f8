package com.mivorio.dev516441.app746246;

/** Receives the tags AssetTrackInfoTask or ArtworkTask read from a file: null when it could not be read. */
interface InfoListener {
    void onTrackInfo(TrackInfo info);
}
