package com.bradator.badbunnynewsongs;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, each one new, so intents differing only in extras stay apart. */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
