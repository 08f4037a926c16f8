package com.mivorio.dev516441.app746246;

import android.content.Context;

/**
 * The user's playback preferences. The app has no settings screen, so they are the defaults.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** How tracks are played: streamed. */
    public static StreamMode getStreamMode(Context context) {
        return StreamMode.STREAM;
    }
}
