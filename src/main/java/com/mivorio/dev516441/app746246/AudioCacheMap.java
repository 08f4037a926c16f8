package com.mivorio.dev516441.app746246;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Source URI -> {@link CacheItem}, shared between threads and kept in one of the app's private files */
public class AudioCacheMap {

    interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean result);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** Folder of all downloaded files, set by AudioCacheService */
    static File directory;

    StatusListener statusListener;
    DeleteCallback deleteCallback;

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    AudioCacheMap() {
    }

    AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Tells the listener of a change to the key's item */
    private void changed(String key) {
        final StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, getState(key));
    }

    /** Copies the other map's items into this one; the other map's items win */
    void mergeFrom(AudioCacheMap other) {
        final Map<String, CacheItem> copies = new HashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                copies.put(entry.getKey(), copy(entry.getValue()));
        }
        synchronized (this) {
            items.putAll(copies);
        }
        for (String key : copies.keySet())
            changed(key);
    }

    private static CacheItem copy(CacheItem item) {
        final CacheItem copy = new CacheItem();
        copy.state = item.state;
        copy.fileName = item.fileName;
        copy.downloaded = item.downloaded;
        copy.progress = item.progress;
        return copy;
    }

    /** True when the map holds an item for the key */
    synchronized boolean isDownloaded(String key) {
        return items.containsKey(key);
    }

    /** True when the key's file has been downloaded */
    synchronized boolean isInCache(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.downloaded && item.fileName.length() > 0;
    }

    synchronized CacheItem.CacheState getState(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            itemFor(key).state = state;
        }
        changed(key);
    }

    void setDownloaded(String key, boolean downloaded) {
        synchronized (this) {
            itemFor(key).downloaded = downloaded;
        }
        changed(key);
    }

    void setPath(String key, String path) {
        synchronized (this) {
            itemFor(key).fileName = path;
        }
        changed(key);
    }

    void setProgress(String key, int percent) {
        synchronized (this) {
            itemFor(key).progress = percent;
        }
        changed(key);
    }

    /** Local path of a key's file, or of a file name of an item; "" when there is none */
    synchronized String getFilePath(String keyOrName) {
        final CacheItem item = items.get(keyOrName);
        final String name = item != null ? item.fileName : keyOrName;
        if (name == null || name.length() == 0)
            return "";
        return new File(name).isAbsolute() ? name : new File(directory, name).getPath();
    }

    String getDirectory() {
        return directory.getPath();
    }

    /** A new file name in the download directory for the URI, with the URI's extension */
    String createPath(String uri) {
        final String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        return UUID.randomUUID() + "." + (extension.length() > 0 ? extension : "mp3");
    }

    /** Writes the map to the app's private file, through a temporary file */
    void save(Context context, String fileName, Cancelable task) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream data = new DataOutputStream(bytes);
        synchronized (this) {
            data.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                data.writeUTF(entry.getKey());
                data.writeUTF(item.state.name());
                data.writeUTF(item.fileName);
                data.writeBoolean(item.downloaded);
                data.writeInt(item.progress);
            }
        }
        final File temp = context.getFileStreamPath(fileName + ".tmp");
        final OutputStream out = new FileOutputStream(temp);
        try {
            out.write(bytes.toByteArray());
        } finally {
            out.close();
        }
        if (task.isCancelled()) {
            temp.delete();
        } else if (!temp.renameTo(context.getFileStreamPath(fileName))) {
            throw new IOException("Unable to write " + fileName);
        }
    }

    /** Adds the items of the app's private file; FileNotFoundException when there is no such file */
    void load(Context context, String fileName, Cancelable task) throws IOException {
        final InputStream in = context.openFileInput(fileName);
        try {
            final DataInputStream data = new DataInputStream(in);
            for (int count = data.readInt(); count > 0 && !task.isCancelled(); count--) {
                final String key = data.readUTF();
                final CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(data.readUTF());
                item.fileName = data.readUTF();
                item.downloaded = data.readBoolean();
                item.progress = data.readInt();
                synchronized (this) {
                    items.put(key, item);
                }
            }
        } finally {
            in.close();
        }
    }
}
