package com.quarelio.chat;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

/** Platform details that differ between Android versions. */
final class AndroidCompat {
    /**
     * No instances; static helpers only.
     */
    private AndroidCompat() {}

    /**
     * Pads root by the system bars, which SDK 35 draws over the content (edge to edge); with
     * keyboard, also by the on-screen keyboard, so focused fields stay in view.
     */
    static void insets(Activity activity, View root, boolean keyboard) {
        // The listener runs on every inset change, such as the keyboard showing or hiding or a
        // rotation, so the padding follows it.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | (keyboard ? WindowInsets.Type.ime() : 0));
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                // Before Android 11 the system window insets hold the bars and the keyboard.
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            // Returned as received rather than consumed, so child views are still dispatched the
            // same insets.
            return insets;
        });
        // Asks for a pass now, so the padding is right before the first inset change.
        root.requestApplyInsets();
    }

    /** An incoming call shows over the lock screen and turns the screen on. */
    static void incoming(Activity activity, boolean on) {
        // SDK 27 has activity methods for this; older versions use window flags. Passing false
        // undoes both.
        if (Build.VERSION.SDK_INT >= 27) {
            activity.setShowWhenLocked(on);
            activity.setTurnScreenOn(on);
        } else {
            int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
            if (on) activity.getWindow().addFlags(flags);
            else activity.getWindow().clearFlags(flags);
        }
    }
}
