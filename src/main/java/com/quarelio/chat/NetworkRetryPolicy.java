/*
 * Decides whether a failed request may be retried: never after interruption, SSL or protocol
 * errors; otherwise GET and HEAD always, other methods only before headers were sent.
 */
package com.quarelio.chat;

import java.io.IOException;
import java.net.ProtocolException;

import javax.net.ssl.SSLException;

final class NetworkRetryPolicy {
    static boolean allows(String method, boolean requestHeadersStarted, IOException error) {
        if (Thread.currentThread().isInterrupted() || error instanceof SSLException ||
            error instanceof ProtocolException) return false;
        return method.equals("GET") || method.equals("HEAD") || !requestHeadersStarted;
    }
}
