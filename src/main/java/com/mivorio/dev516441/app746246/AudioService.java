package com.mivorio.dev516441.app746246;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service the screens bind to. The playlist managers tell it when the list it plays
 * was reloaded or expanded.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /** Called on a playlist manager's worker thread after a saved playlist was read. */
    static void notifyPlaylistLoaded(Playlist playlist) {
    }

    /** Called on a playlist manager's worker thread with the playlist as it was before expanding. */
    static void notifyPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
