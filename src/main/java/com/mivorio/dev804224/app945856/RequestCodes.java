package com.mivorio.dev804224.app945856;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for pending intents: each call gives a new one, and a new run starts from the
 * clock, so it does not meet the codes of pending intents an earlier run left behind.
 */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger((int) (System.currentTimeMillis() / 1000 & 0x3fffffff));

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
