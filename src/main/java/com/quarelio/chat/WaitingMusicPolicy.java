package com.quarelio.chat;

final class WaitingMusicPolicy {
    private WaitingMusicPolicy() {}

    // Music plays while the call is open and either we put it on hold or nobody else is talking.
    static boolean play(boolean closed, boolean selfHeld, int conversationalPeers) {
        // A closed call never plays music, even on hold; otherwise zero peers alone starts it.
        return !closed && (selfHeld || conversationalPeers == 0);
    }
}
