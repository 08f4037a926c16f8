package com.mivorio.dev516441.app746246;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track shipped as an asset, from the AssetFileDescriptor the screen opened,
 * and hands them to its InfoListener: null when the file cannot be read.
 */
final class AssetTrackInfoTask extends LoadTask<AssetFileDescriptor, TrackInfo> {
    private final InfoListener listener;

    AssetTrackInfoTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            TrackInfo.release(retriever);
            try {
                file.close(); // the screen opened it for this task alone
            } catch (IOException e) {
                // nothing left to read from it
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
