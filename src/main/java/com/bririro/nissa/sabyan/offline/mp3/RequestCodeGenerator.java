package com.bririro.nissa.sabyan.offline.mp3;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, distinct within the process so none replaces another. */
final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger();

    static int next() {
        // Starts at 1, and wraps to negative values after Integer.MAX_VALUE calls.
        return lastCode.incrementAndGet();
    }
}
