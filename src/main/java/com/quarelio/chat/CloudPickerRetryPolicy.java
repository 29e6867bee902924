/*
 * Decides whether a failed request is worth retrying and how long to wait. Interrupts, TLS and
 * protocol errors never retry, while HTTP 408, 429, 5xx and other I/O errors do.
 */
package com.quarelio.chat;

import java.io.IOException;
import java.net.ProtocolException;

import javax.net.ssl.SSLException;

final class CloudPickerRetryPolicy {
    static boolean retryable(Throwable error) {
        if (Thread.currentThread().isInterrupted() || error instanceof SSLException
                || error instanceof ProtocolException) return false;
        if (error instanceof ApiClient.ApiException) {
            int status = ((ApiClient.ApiException) error).status;
            return status == 408 || status == 429 || status >= 500 && status <= 599;
        }
        return error instanceof IOException;
    }

    static long delay(int failures, int status) {
        if (status == 429) return 30_000L;
        // Failures 1, 2 and 3 wait 4, 8 and 16 seconds; 4 or more would be 32 and are clipped to
        // 30.
        int exponent = Math.min(3, Math.max(0, failures - 1));
        return Math.min(30_000L, 4_000L << exponent);
    }
}
