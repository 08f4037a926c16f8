package com.mivorio.dev516441.app746246;

/** Download and playback state of one track of an {@link AudioCacheMap} */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** Local file, a name in the download directory or an absolute path */
    public String fileName = "";
    /** True once the file has been downloaded */
    public boolean downloaded;
    public int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
