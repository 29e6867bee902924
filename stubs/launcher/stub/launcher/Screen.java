package stub.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.shadows.ShadowDialog;

/**
 * Part of the launcher, the stand-in for a person's hands and eyes on a phone: reads the texts
 * shown by an activity's window, taps a shown and enabled view by its text or spoken description,
 * types into the field with a hint, and lets the main thread run while the app works in the
 * background. The tests drive the app through it too.
 */
public final class Screen {
    public final Activity activity;

    public Screen(Activity activity) {
        this.activity = activity;
    }

    private static void collect(View view, List<View> out) {
        // A view scrolled out of sight still counts as shown, though a person could not read or
        // tap it.
        if (!view.isShown()) return;
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /**
     * Taps the action with this title on a shown notification, as a person in the shade would; with
     * typed text, the action that takes text, which the system hands on with it.
     */
    public static void action(Context context, String title, String typed) throws Exception {
        for (StatusBarNotification shown : context.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (shown.getNotification().actions == null) continue;
            for (Notification.Action action : shown.getNotification().actions) {
                RemoteInput[] inputs = action.getRemoteInputs();
                if (typed == null ? String.valueOf(action.title).equalsIgnoreCase(title) : inputs != null) {
                    Intent fill = new Intent();
                    if (typed != null) {
                        Bundle text = new Bundle();
                        // Every remote input gets the same text; a real reply fills only the field
                        // the person typed into.
                        for (RemoteInput input : inputs) text.putCharSequence(input.getResultKey(), typed);
                        RemoteInput.addResultsToIntent(inputs, fill, text);
                    }
                    // The first matching action across all shown notifications fires; a person
                    // picks one notification.
                    action.actionIntent.send(context, 0, fill);
                    return;
                }
            }
        }
        throw new IllegalStateException(typed == null ? "no notification action reads " + title : "no notification takes a reply");
    }

    /** The dialog on top of this activity, when one shows; a person can only reach that. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context owner = shown.get(i).getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) owner = ((ContextWrapper) owner).getBaseContext();
            if (shown.get(i).isShowing() && owner == activity) return shown.get(i);
        }
        return null;
    }

    public List<View> views() {
        List<View> out = new ArrayList<>();
        Dialog top = dialog();
        collect(top != null ? top.getWindow().getDecorView() : activity.getWindow().getDecorView(), out);
        return out;
    }

    private static String text(View view) {
        return view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "";
    }

    private static String spoken(View view) {
        return view.getContentDescription() == null ? "" : view.getContentDescription().toString();
    }

    /** Each shown text, hint and spoken description, one a line, fields as [hint: text]. */
    public String describe() {
        StringBuilder out = new StringBuilder(dialog() != null ? "(dialog)\n" : "");
        for (View view : views()) {
            String line;
            if (view instanceof EditText) {
                line = "[" + ((EditText) view).getHint() + ": " + text(view) + "]" + (view.isEnabled() ? "" : " (locked)");
            } else if (!text(view).isEmpty()) {
                line = (view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "") + text(view) + (view.isClickable() && !view.isEnabled() ? " (disabled)" : "");
            } else if (!spoken(view).isEmpty() && view.isClickable()) {
                line = "(" + spoken(view) + ")";
            } else continue;
            out.append(line).append('\n');
        }
        return out.toString();
    }

    public View find(String label) {
        Predicate<View> exact = v -> text(v).equals(label) || spoken(v).equals(label)
                || v instanceof EditText && label.equals(String.valueOf(((EditText) v).getHint()));
        for (View view : views()) if (exact.test(view)) return view;
        return null;
    }

    public boolean shows(String text) {
        for (View view : views()) if (text(view).contains(text)) return true;
        return false;
    }

    /** Taps what a person would: the shown, enabled view with that text or description. */
    public void tap(String label) {
        View view = find(label);
        if (view == null) throw new IllegalStateException("Nothing shown reads \"" + label + "\". The screen reads:\n" + describe());
        // A finger on a text lands on whatever around it takes the tap, as on a row.
        for (View at = view; at != null && !view.isClickable(); at = at.getParent() instanceof View ? (View) at.getParent() : null) {
            if (at.isClickable()) view = at;
        }
        if (!view.isEnabled()) throw new IllegalStateException("\"" + label + "\" is disabled");
        // Only the click listener runs; touch listeners and pressed states a real finger would
        // trigger never see this tap.
        view.performClick();
        idle();
    }

    public void type(String hint, String value) {
        View view = find(hint);
        if (!(view instanceof EditText)) throw new IllegalStateException("No field with the hint \"" + hint + "\"");
        if (!view.isEnabled()) throw new IllegalStateException("The field \"" + hint + "\" is locked");
        ((EditText) view).setText(value);
        idle();
    }

    private Object answered;

    /**
     * The person allows these permissions; if the app is waiting on a request for them, the
     * system then answers it once, as after its last dialog.
     */
    public void allow(String... permissions) {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null && asked != answered && java.util.Arrays.asList(asked.requestedPermissions).containsAll(java.util.Arrays.asList(permissions))) {
            answered = asked;
            int[] results = new int[asked.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) results[i] = activity.checkSelfPermission(asked.requestedPermissions[i]);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        }
        idle();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app work until the text shows, for up to 15 seconds. */
    public void waitFor(String text) {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (shows(text) || find(text) != null) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        throw new AssertionError("\"" + text + "\" never showed. The screen reads:\n" + describe());
    }
}
