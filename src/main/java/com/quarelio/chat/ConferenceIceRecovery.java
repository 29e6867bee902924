/*
 * Decides whether a recovery attempt for a peer link is due. The link must have been down 8s, with
 * 15s since the last try, none pending, fewer than 3 tries and stable state. The id comparison
 * lets only one side of a pair act.
 */
package com.quarelio.chat;

final class ConferenceIceRecovery {
    static boolean due(String self, String peer, boolean connected, long disconnectedAt,
            long lastAttemptAt, int attempts, boolean pending, boolean stable, long now) {
        return !connected && disconnectedAt > 0
                && now - disconnectedAt >= 8_000
                && now - lastAttemptAt >= 15_000
                && !pending
                && attempts < 3
                && self.compareTo(peer) < 0
                && stable;
    }
}
