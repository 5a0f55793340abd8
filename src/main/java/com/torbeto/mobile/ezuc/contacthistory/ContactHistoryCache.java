package com.torbeto.mobile.ezuc.contacthistory;

/**
 * Static in-memory holder for a single ContactHistoryData object.
 */
public class ContactHistoryCache {
    /**
     * A single process-wide slot with no synchronization. Calling save(null) has the same effect
     * as clear().
     */
    private static ContactHistoryData cacheData;

    /**
     * Stores the given data, replacing any previously stored data.
     *
     * @param data object to be cached.
     */
    public static void save(ContactHistoryData data) {
        cacheData = data;
    }

    /**
     * Retrieve the currently stored state.
     *
     * @return the cached object or null if nothing is stored.
     */
    public static ContactHistoryData get() {
        return cacheData;
    }

    public static void clear() {
        cacheData = null;
    }
}
