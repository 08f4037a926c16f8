package com.mivorio.dev516441.app746246;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** The tags of a media file that the track info dialog shows; a field is null where the file has no such tag. */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;
    final String genre;

    /** Reads the tags from a retriever whose data source is set. */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }

    /** Frees the retriever's native resources once its tags are read. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing left to free
        }
    }
}
