package briverel.quran.misharialbaghli;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for pending intents. The system tells pending intents apart by intent and request
 * code, not by extras, so each one that must stay separate takes a new code.
 */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
