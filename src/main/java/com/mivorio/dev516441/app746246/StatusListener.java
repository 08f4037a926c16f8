package com.mivorio.dev516441.app746246;

/** Told of every change to an item of an {@link AudioCacheMap} */
interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
