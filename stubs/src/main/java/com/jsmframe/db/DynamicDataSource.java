/*
 * Routes each connection request by a thread-local key, set and cleared around the work.
 */
package com.jsmframe.db;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * Stand-in for the jsmframe framework's DynamicDataSource: routes by the current thread's key.
 */
public class DynamicDataSource extends AbstractRoutingDataSource {

    private static final ThreadLocal<String> KEY = new ThreadLocal<String>();

    public static void setDataSourceKey(String key) {
        KEY.set(key);
    }

    public static void clearDataSourceKey() {
        KEY.remove();
    }

    @Override
    protected Object determineCurrentLookupKey() {
        return KEY.get();
    }
}
