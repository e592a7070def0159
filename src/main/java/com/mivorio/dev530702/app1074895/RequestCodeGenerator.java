/*
 * A process-wide counter shared by all callers; the atomic increment gives concurrent callers
 * distinct codes, starting at 1.
 */
package com.mivorio.dev530702.app1074895;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on every call.
 */
public final class RequestCodeGenerator {
    private static final AtomicInteger LAST = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    public static int next() {
        return LAST.incrementAndGet();
    }
}
