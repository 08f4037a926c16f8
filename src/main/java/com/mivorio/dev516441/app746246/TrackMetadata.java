package com.mivorio.dev516441.app746246;

/**
 * The statistics of a live stream from its server's status page (/7.html): one line of
 * comma-separated values, "current listeners, stream status, peak listeners, max listeners,
 * unique listeners, bitrate, song title". RemoteInfoTask reads it.
 */
final class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero while the stream is on the air. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one instance that stands for "no statistics": the screens compare against it by identity. */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /** The title now playing; empty when the server names none. */
    String getSongTitle() {
        return songTitle;
    }
}
