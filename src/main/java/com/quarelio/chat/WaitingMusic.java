package com.quarelio.chat;

import android.content.Context;
import android.media.MediaPlayer;

/** A looping tune that plays while waiting: on hold, alone in a call, or ringing. */
final class WaitingMusic {
    private MediaPlayer player;

    WaitingMusic(Context context) {
        this(context, R.raw.waiting_music);
    }

    WaitingMusic(Context context, int rawRes) {
        player = MediaPlayer.create(context, rawRes);
        // create gives null when the resource cannot be played, and every method then does
        // nothing.
        if (player != null) player.setLooping(true);
    }

    synchronized void waiting(boolean on) {
        if (player == null) return;
        // pause keeps the position, so the tune resumes where it stopped.
        if (on && !player.isPlaying()) player.start();
        else if (!on && player.isPlaying()) player.pause();
    }

    synchronized void close() {
        if (player == null) return;
        player.release();
        // Cleared after release, so later calls do nothing instead of using a released player.
        player = null;
    }
}
