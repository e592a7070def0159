/*
 * Holds only the nested listener type, which is called with a cache key and that item's new
 * CacheItem state.
 */
package com.mivorio.dev530702.app1074895;

/**
 * Marks a component that tracks the cache state of tracks; it is told of every status change of a
 * cached item.
 */
public interface TrackInfoLoader {

    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
