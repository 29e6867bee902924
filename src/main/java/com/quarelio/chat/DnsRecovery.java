/*
 * Resolves a host with the preferred resolver first. Only if that throws UnknownHostException does
 * it try the system resolver, and the result then has fallback set. When both fail, the first
 * exception is rethrown with the second attached as suppressed.
 */
package com.quarelio.chat;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

final class DnsRecovery {
    interface Resolver {
        List<InetAddress> lookup(String host) throws UnknownHostException;
    }

    static final class Result {
        final List<InetAddress> addresses;
        final boolean fallback;

        Result(List<InetAddress> addresses, boolean fallback) {
            this.addresses = addresses;
            this.fallback = fallback;
        }
    }

    static Result resolve(String host, Resolver preferred, Resolver system)
            throws UnknownHostException {
        try {
            return new Result(preferred.lookup(host), false);
        } catch (UnknownHostException first) {
            try {
                return new Result(system.lookup(host), true);
            } catch (UnknownHostException second) {
                first.addSuppressed(second);
                throw first;
            }
        }
    }
}
