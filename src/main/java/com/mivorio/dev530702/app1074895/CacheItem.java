package com.mivorio.dev530702.app1074895;

/**
 * One entry of an AudioCacheMap: the state of a track's download and where its file lies.
 */
public class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public CacheState state = CacheState.NONE;
    /**
     * True once the file was downloaded and not deleted since.
     */
    public boolean fileAvailable;
    /**
     * Full path of the cached file, "" when none was assigned.
     */
    public String fileName = "";
    public int size;

    /**
     * A fresh item for a key that the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.fileAvailable = fileAvailable;
        item.fileName = fileName;
        item.size = size;
        return item;
    }
}
