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

    /** Which kind of screen drives the player (the Radio screens use 3). */
    public int playerType;

    /** Called on a playlist manager's worker thread after a saved playlist was read. */
    static void notifyPlaylistLoaded(Playlist playlist) {
    }

    /** Called on a playlist manager's worker thread with the playlist as it was before expanding. */
    static void notifyPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    String getPlayAction() {
        return null;
    }

    String getPauseAction() {
        return null;
    }

    String getStopAction() {
        return null;
    }

    String getPreviousAction() {
        return null;
    }

    String getNextAction() {
        return null;
    }

    Playlist getPlaylist() {
        return null;
    }

    void setPlaylist(Playlist playlist) {
    }

    AudioItem getCurrentItem() {
        return null;
    }

    PlaybackState getState() {
        return PlaybackState.Stopped;
    }

    int getPosition() {
        return 0;
    }

    String getNowPlayingText() {
        return null;
    }

    boolean hasCurrentTrack() {
        return false;
    }

    boolean isPlaying() {
        return false;
    }

    boolean isPaused() {
        return false;
    }

    boolean isStopped() {
        return true;
    }

    boolean isStreaming() {
        return false;
    }

    void setAutoPlay(boolean autoPlay) {
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
    }

    Playlist.ShuffleMode getShuffleMode() {
        return null;
    }

    /** Stops and forgets the saved playback position. */
    void stopPlayback() {
    }

    void handleFileName(String fileName) {
    }
}
