/*
 * Holds one map per thread through a ThreadLocal; get returns null on a thread where set was never
 * called.
 */
package com.adventnet.servicedesk.utils;

import java.util.HashMap;

/**
 * A map of values for the current thread.
 */
public final class MSPThreadLocal {

    private static final ThreadLocal<HashMap> VALUES = new ThreadLocal<>();

    private MSPThreadLocal() {
    }

    public static HashMap get() {
        return VALUES.get();
    }

    public static void set(HashMap values) {
        // The map passed in is the one stored, so changes made to it later are seen by get on this
        // thread.
        VALUES.set(values);
    }
}
