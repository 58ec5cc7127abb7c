package com.cyvonor.jms.client;

public class ConnectionImpl {
    /**
     * A cached connection's entry; PingRunner names its thread with the key.
     */
    public static class ConnectionCacheEntry {
        private String mCacheKey;

        /**
         * The key is stored as given; nothing here checks it for null.
         */
        public ConnectionCacheEntry(String cacheKey) {
            mCacheKey = cacheKey;
        }

        public String getCacheKey() {
            return mCacheKey;
        }
    }
}
