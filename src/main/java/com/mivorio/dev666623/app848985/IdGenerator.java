package com.mivorio.dev666623.app848985;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids unique within the process, used as PendingIntent request codes so that two PendingIntents
 * of the same kind do not match and replace each other.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
