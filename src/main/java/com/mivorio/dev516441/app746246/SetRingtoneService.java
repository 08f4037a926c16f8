/*
 * Copies a chosen track into the shared alarm, notification or ringtone folder, records it in the
 * media store and makes it the default sound of that type, on the IntentService worker thread.
 * onHandleIntent reads the item, asset folder and sound type from extras, rules out a missing
 * item, a live stream or unmounted external storage, and otherwise calls saveSound. saveSound
 * takes the audio from openSound (an asset, the audio cache's file or the network), then writes it
 * through the media store on Android Q and later, or as a plain file on older versions. Either way
 * one local broadcast reports the outcome, carrying an error message on failure.
 */
package com.mivorio.dev516441.app746246;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Copies a track into the shared Ringtones, Notifications or Alarms folder, adds it to the
 * media store and makes it the default sound of that type */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra this service reads and both result actions are this prefix plus a short name.
     */
    private static final String PREFIX = "com.mivorio.dev516441.app746246.SetRingtoneService.";

    public SetRingtoneService() {
        // The name is given to the IntentService's worker thread, on which onHandleIntent runs.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to ringtone, and any value other than alarm or notification is
        // treated as a ringtone both here and in saveSound.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The label is passed into each error string so the message names the kind of sound that
        // failed.
        final String label = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        String error = null;
        if (item == null) {
            error = getString(R.string.error_could_not_get_selected_item);
        } else if (!item.isAsset() && !item.isDownloadable()) {
            error = getString(R.string.unable_to_set_live_stream, label);
        } else if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            error = getString(R.string.unable_to_set_no_external_storage, label);
        } else {
            try {
                // The default is changed only after saveSound returns a URI. Only IOException
                // becomes an error message; any other exception escapes without a broadcast.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, saveSound(item, folder, type));
            } catch (IOException e) {
                error = getString(R.string.unable_to_set_sound, label, e.getMessage());
            }
        }
        // The action is PREFIX + "RINGTONE_SET" on success and PREFIX + "ERROR" otherwise, so a
        // listener must register both.
        final Intent result = new Intent(PREFIX + (error == null ? "RINGTONE_SET" : "ERROR"));
        // A receiver's filter must list CATEGORY_DEFAULT to match, because every category on an
        // intent has to be in the filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (error != null)
            result.putExtra("com.mivorio.dev516441.app746246.extra.ERROR_MESSAGE", error);
        // The result is delivered only inside this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The track's audio: the asset, the file downloaded by the audio cache, or the remote file */
    private InputStream openSound(AudioItem item, String folder) throws IOException {
        // With folder "sounds" and uri "bell.mp3" the asset opened is "sounds/bell.mp3"; a null or
        // empty folder opens the uri as it stands.
        if (item.isAsset())
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        // The shared cache map may not be registered yet, which gives null, and then the file is
        // fetched from the network.
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cacheMap != null && cacheMap.isInCache(item.uri))
            return new FileInputStream(cacheMap.getFilePath(item.uri));
        // If the track is not in the cache it is streamed straight from its remote address.
        return NetworkUtils.openConnection(item.uri, null, null, 30000, 60000).getInputStream();
    }

    /** Copies the track into the shared folder of the type and returns its media store entry */
    private Uri saveSound(AudioItem item, String folder, int type) throws IOException {
        // The shared folder matches the type, with ringtone as the fallback, as in onHandleIntent.
        final String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        final String name = Uri.parse(item.uri).getLastPathSegment();
        final String mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri));
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // An extension MimeTypeMap does not know gives null, and the entry is then marked
        // audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Exactly one of the three sound flags is true for the three known types. IS_MUSIC is
        // false so the copy is not listed as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        final Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The input is opened before either branch so the finally block below closes it on every
        // path.
        final InputStream in = openSound(item, folder);
        try {
            // From Android Q the media store creates the file itself under RELATIVE_PATH, and it
            // is written through the returned URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store creates the file in the shared folder
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                final Uri uri = getContentResolver().insert(collection, values);
                // A refused insert becomes an IOException, which onHandleIntent turns into an
                // error broadcast.
                if (uri == null)
                    throw new IOException("The media store refused " + name);
                try {
                    // copy closes the output stream itself, even when it fails.
                    copy(in, getContentResolver().openOutputStream(uri));
                } catch (IOException e) {
                    // Removing the row on a failed copy keeps a truncated file from staying
                    // listed.
                    getContentResolver().delete(uri, null, null);
                    throw e;
                }
                return uri;
            }
            // Before Q the file is written directly into the public folder and then registered by
            // its path.
            final File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // The return value of mkdirs is ignored; if the folder cannot be made, opening the
            // FileOutputStream throws instead.
            file.getParentFile().mkdirs();
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // Any existing row for the same path is removed first, so setting the same track again
            // leaves one entry rather than two.
            getContentResolver().delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            final Uri uri = getContentResolver().insert(collection, values);
            if (uri == null)
                throw new IOException("The media store refused " + file);
            return uri;
        } finally {
            // Closing here covers the asset, cache-file or network stream on success and on every
            // thrown error.
            in.close();
        }
    }

    /**
     * Copies with a 16 KiB buffer until read returns -1. It always closes out but leaves in for
     * the caller to close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[16384];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } finally {
            out.close();
        }
    }
}
