/*
 * Keeps the latest connection state string and turns it into a user-facing label. It remembers
 * whether a connected state was ever reached, so later non-final states read as reconnecting
 * rather than connecting.
 */
package com.quarelio.chat;

final class ConferenceConnectionStatus {
    private String state = "NEW";
    private boolean connectedBefore;

    void update(String next) {
        state = next;
        if (connected()) connectedBefore = true;
    }

    boolean connected() {
        return state.equals("CONNECTED") || state.equals("COMPLETED");
    }

    String label() {
        if (connected()) return "Connected in conference";
        if (state.equals("FAILED")) return "Connection failed";
        if (state.equals("CLOSED")) return "Disconnected";
        return connectedBefore ? "Reconnecting…" : "Connecting…";
    }
}
