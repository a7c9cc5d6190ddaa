/*
 * Keeps values in one process-wide map by key, each stored with the upper-cased names of the
 * tables it depends on. tableChanged drops every entry tied to the named table, so code that
 * writes a table must call it before readers stop getting old values.
 */
package com.adventnet.mspdesk.cache.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Values cached by key. An entry tied to tables is dropped when one of them is written.
 */
public final class MSPCacheUtil {

    private record Entry(Object value, Set<String> tables) {
    }

    private static final Map<String, Entry> CACHE = Collections.synchronizedMap(new HashMap<>());

    private MSPCacheUtil() {
    }

    public static Object getFromCache(String key) {
        Entry entry = CACHE.get(key);
        return entry == null ? null : entry.value();
    }

    public static Object getFromCache(String key, List tables, boolean check) {
        return getFromCache(key);
    }

    /**
     * A null value removes the key.
     */
    public static void addToCache(String key, Object value, List tables) {
        if (value == null) {
            CACHE.remove(key);
            return;
        }
        // Both sides are upper-cased, so "WorkOrder" and "WORKORDER" match. With null tables the
        // set stays empty, so tableChanged never drops the entry.
        Set<String> tableNames = new HashSet<>();
        if (tables != null) {
            for (Object table : tables) {
                tableNames.add(table.toString().toUpperCase());
            }
        }
        CACHE.put(key, new Entry(value, tableNames));
    }

    public static void tableChanged(String table) {
        // Iterating a synchronized map needs its lock held, which is why removeIf runs inside this
        // block.
        synchronized (CACHE) {
            CACHE.values().removeIf(entry -> entry.tables().contains(table.toUpperCase()));
        }
    }

    public static void clearCache() {
        CACHE.clear();
    }
}
