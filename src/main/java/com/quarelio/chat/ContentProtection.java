/*
 * Registers itself as the application's activity lifecycle listener so that each activity window
 * gets FLAG_SECURE when it is created, started and resumed. secure also walks the window's view
 * tree and turns off selection on selectable TextViews, leaving EditText fields alone. It also
 * hooks a global layout listener so that views added later are walked again.
 */
package com.quarelio.chat;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

/** Applies secure screen-capture protection to every Activity window. */
public final class ContentProtection extends Application implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
    }

    public static void secure(Window window) {
        if (window == null) return;
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        View decor = window.getDecorView();
        // The decor view's tag records that the layout listener is installed, so the repeated
        // calls from lifecycle events add it only once per window.
        if (!Boolean.TRUE.equals(decor.getTag(R.id.fnf_content_protected))) {
            decor.setTag(R.id.fnf_content_protected, true);
            // Every layout pass walks the whole tree again, catching text views inflated or added
            // after the first call.
            decor.getViewTreeObserver().addOnGlobalLayoutListener(() -> protect(decor));
        }
        // The immediate walk covers views already present before the next layout pass.
        protect(decor);
    }

    private static void protect(View view) {
        if (view instanceof TextView
                && !(view instanceof EditText)
                && ((TextView) view).isTextSelectable()) {
            ((TextView) view).setTextIsSelectable(false);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) protect(group.getChildAt(index));
        }
    }

    @Override public void onActivityCreated(Activity activity, Bundle state) { secure(activity.getWindow()); }
    @Override public void onActivityStarted(Activity activity) { secure(activity.getWindow()); }
    @Override public void onActivityResumed(Activity activity) { secure(activity.getWindow()); }
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
