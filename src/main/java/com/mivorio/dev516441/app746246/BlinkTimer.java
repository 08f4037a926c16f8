package com.mivorio.dev516441.app746246;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second from start() until stop(), for example
 * to blink the elapsed time while playback is paused.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blink.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable blink) {
        this.blink = blink;
    }

    /** Starts blinking, or starts over if it already blinks. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
