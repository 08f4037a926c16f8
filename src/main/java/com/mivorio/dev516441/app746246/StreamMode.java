package com.mivorio.dev516441.app746246;

/**
 * How the screens play their tracks: streamed from their source.
 */
public enum StreamMode {
    STREAM
}
