package com.manageengine.mdh;

/**
 * Stand-in for the sign-in service: the signed-in user's id for the current thread, set by the host
 * (and tests) before each request or run.
 */
public final class MDHThreadLocal {

    private static final ThreadLocal<Long> USER_ID = new ThreadLocal<>();

    private MDHThreadLocal() {
    }

    public static Long getUserId() {
        return USER_ID.get();
    }

    public static void setUserId(Long userId) {
        USER_ID.set(userId);
    }
}
