package com.quarelio.chat;

/** How a 1:1 call reacts when polling its signals fails. */
final class CallPollPolicy {
    private CallPollPolicy() {}

    /** The call is gone for this person: forbidden, unknown or over. */
    static boolean closeLocal(int status) {
        // These three end the call locally; other failures retry.
        return status == 403 || status == 404 || status == 410;
    }

    /** 500 ms doubling per failure up to 8 s; rate limiting waits at least 5 s. */
    static long retryDelay(int status, int failures) {
        // failures 1 → 500 ms, 2 → 1 s, 3 → 2 s, 4 → 4 s, 5 or more → 8 s; 0 or less counts as 1.
        long backoff = Math.min(8_000L, 500L << Math.min(Math.max(failures - 1, 0), 4));
        // A 429 after one failure waits 5 s, not 500 ms.
        return status == 429 ? Math.max(5_000L, backoff) : backoff;
    }
}
