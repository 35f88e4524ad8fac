package com.ralsator.souratalkahfsheikhalijaber;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one per call. Seeded from the clock so that codes of an
 * earlier run of the app, still held by the system, are not handed out again.
 */
public final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger((int) System.currentTimeMillis());

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
