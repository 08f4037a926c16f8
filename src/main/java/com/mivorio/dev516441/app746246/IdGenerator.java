package com.mivorio.dev516441.app746246;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ on every call, so that each PendingIntent the screens create stays
 * apart from the others.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
