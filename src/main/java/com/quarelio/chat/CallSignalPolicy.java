package com.quarelio.chat;

/** When a 1:1 call signal that failed to post is sent again. */
final class CallSignalPolicy {
    private CallSignalPolicy() {}

    /** No answer, a timeout, too early, rate limited, or a server error: worth another try. */
    static boolean temporary(int status) {
        // Status 0 stands for no HTTP answer at all.
        return status == 0 || status == 408 || status == 425 || status == 429 || status >= 500 && status <= 599;
    }

    /**
     * At most 3 attempts. With no answer at all the signal may have arrived, so it is resent only
     * when delivery is verified: a signed signal keeps its nonce and the receiver drops a repeat.
     */
    static boolean retry(int status, boolean deliveryVerified, int attempt) {
        // Attempts 0, 1 and 2 may retry; 3 or more never do.
        return temporary(status) && attempt < 3 && (status != 0 || deliveryVerified);
    }

    /** 400 ms, then 800 ms, then 1.6 s. */
    static long delay(int attempt) {
        // The shift is capped at 4: attempt 4 or more waits 6.4 s, and a negative attempt 400 ms.
        return 400L << Math.min(Math.max(attempt, 0), 4);
    }
}
