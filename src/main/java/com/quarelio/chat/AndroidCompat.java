package com.quarelio.chat;

import android.app.Activity;
import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

/** Platform details that differ between Android versions. */
final class AndroidCompat {
    private AndroidCompat() {}

    /**
     * Pads root by the system bars, which SDK 35 draws over the content (edge to edge); with
     * keyboard, also by the on-screen keyboard, so focused fields stay in view.
     */
    static void insets(Activity activity, View root, boolean keyboard) {
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                    | (keyboard ? WindowInsets.Type.ime() : 0));
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        root.requestApplyInsets();
    }

    /** An incoming call shows over the lock screen and turns the screen on. */
    static void incoming(Activity activity, boolean on) {
        activity.setShowWhenLocked(on);
        activity.setTurnScreenOn(on);
    }
}
