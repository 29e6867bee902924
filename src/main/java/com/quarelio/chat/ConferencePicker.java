/*
 * Shows an "Add to call" dialog that loads the people who can join a call or group call, filters
 * them as the user types and posts an invite for the chosen person. show builds the views, then a
 * single-thread scheduled executor runs the directory fetch and the invite request off the UI
 * thread, and results come back through runOnUiThread. One-element arrays hold the state the
 * lambdas share: loaded people, the inviting and loading flags, the retry count, and the render
 * and fetch runnables. Dismissing the dialog shuts the executor down, and each callback checks
 * isShowing before touching views.
 */
package com.quarelio.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class ConferencePicker {
    static void show(Activity activity, String callId, boolean groupCall,
                     Consumer<JSONObject> onInvited) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(activity, 20), dp(activity, 12), dp(activity, 20), dp(activity, 12));
        EditText search = new EditText(activity);
        search.setSingleLine(true);
        search.setHint("Name, username, department or extension");
        root.addView(search);
        int ink = Appearance.dark(activity) ? 0xFFEAF3FA : 0xFF173348;
        TextView status = FNFUi.label(activity, "Loading your people…", 13, ink);
        status.setPadding(0, dp(activity, 10), 0, dp(activity, 10));
        root.addView(status);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(activity);
        scroll.setSmoothScrollingEnabled(true);
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.48)));
        AlertDialog dialog = new ProtectedDialogBuilder(activity).setTitle("Add to call")
                .setView(root).setNegativeButton("Close", null).create();
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        // Group calls and other calls use different resource roots, and the people and invite
        // paths are appended to this base later.
        String resource = (groupCall ? "/group-calls/" : "/calls/") + callId;
        // Single-element arrays let the lambdas below replace shared state, which captured local
        // variables cannot do.
        JSONArray[] people = {new JSONArray()};
        boolean[] inviting = {false};
        // render is kept in an array so that both the text watcher and a finished fetch can rerun
        // it.
        Runnable[] render = new Runnable[1];
        render[0] = () -> {
            list.removeAllViews();
            // The query is trimmed, loses one leading @ and is lowercased, so "@Ann " matches
            // username ann. An empty query matches everyone because every string contains it.
            String query = search.getText().toString().trim().replaceFirst("^@", "").toLowerCase(Locale.ROOT);
            int visible = 0;
            for (int index = 0; index < people[0].length(); index++) {
                JSONObject person = people[0].optJSONObject(index);
                if (person == null) continue;
                String userId = person.optString("user_id");
                String username = person.optString("username");
                // The name falls back to the username only when the name key is absent, and an
                // empty name is handled at display time instead.
                String name = person.optString("name", username);
                String availability = person.optString("availability");
                String department = person.optString("department");
                String extension = person.optString("extension");
                // Matching is a substring test over the fields joined with spaces, so a query can
                // also span a boundary such as the end of a name and the start of a username.
                String searchable = (name + " " + username + " " + department + " " + extension)
                        .toLowerCase(Locale.ROOT);
                if (!searchable.contains(query)) continue;
                visible++;
                LinearLayout row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(0, dp(activity, 10), 0, dp(activity, 10));
                LinearLayout identity = new LinearLayout(activity);
                identity.setOrientation(LinearLayout.VERTICAL);
                identity.setPadding(0, 0, dp(activity, 10), 0);
                TextView displayName = FNFUi.label(activity, name.isEmpty() ? "@" + username : name, 16, ink);
                displayName.setTypeface(null, Typeface.BOLD);
                displayName.setMaxLines(2);
                displayName.setEllipsize(TextUtils.TruncateAt.END);
                identity.addView(displayName);
                TextView handle = FNFUi.label(activity, "@" + username, 13, ink);
                handle.setSingleLine(true);
                handle.setEllipsize(TextUtils.TruncateAt.END);
                identity.addView(handle);
                if (!department.isEmpty() || !extension.isEmpty()) {
                    identity.addView(FNFUi.label(activity, department + (extension.isEmpty() ? "" : " · Ext. " + extension), 12, ink));
                }
                // Any unknown or missing availability value shows as On another call.
                String state;
                if (availability.equals("available")) state = "Available";
                else if (availability.equals("on_hold")) state = "On hold";
                else if (availability.equals("conference")) state = "Connected in a conference";
                else if (availability.equals("in_this_conference")) state = "Already in this conference";
                else if (availability.equals("in_this_call")) state = "Already in this call";
                else state = "On another call";
                identity.addView(FNFUi.label(activity, state, 12,
                        availability.equals("available") ? 0xFF159D74 : ink));
                row.addView(identity, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                // The icon's own action does nothing, and the real click listener is attached
                // below once eligibility is known.
                View invite = FNFUi.icon(activity, "Add", 0xFFFFFFFF, () -> {});
                invite.setBackground(FNFUi.ripple(FNFUi.bg(FNFUi.BLUE, dp(activity, 24)), activity));
                invite.setContentDescription("Add @" + username + " to call · " + state);
                // Only available people with a user id can be invited. Full alpha marks
                // eligibility so that the failure path can re-enable exactly those buttons.
                boolean eligible = availability.equals("available") && !userId.isEmpty();
                // Rows rendered while an invite is in flight come out disabled.
                invite.setEnabled(eligible && !inviting[0]);
                invite.setAlpha(eligible ? 1f : 0.30f);
                row.addView(invite, new LinearLayout.LayoutParams(dp(activity, 48), dp(activity, 48)));
                invite.setOnClickListener(ignored -> {
                    // Ignores a second tap that lands before the buttons are disabled.
                    if (inviting[0]) return;
                    inviting[0] = true;
                    search.setEnabled(false);
                    // Each row's last child is its invite button, so this blocks every other
                    // invite until the request finishes.
                    for (int i = 0; i < list.getChildCount(); i++) {
                        LinearLayout child = (LinearLayout) list.getChildAt(i);
                        child.getChildAt(child.getChildCount() - 1).setEnabled(false);
                    }
                    status.setText("Inviting " + name + "…");
                    executor.execute(() -> {
                        try {
                            // Group calls post to /invite and other calls to /conference, sending
                            // the chosen user id.
                            JSONObject result = ApiClient.get(activity).call(
                                    resource + (groupCall ? "/invite" : "/conference"), "POST",
                                    ApiClient.object("user_id", userId));
                            activity.runOnUiThread(() -> {
                                // If the dialog closed while the request ran, the result is
                                // dropped and onInvited is not called.
                                if (!dialog.isShowing()) return;
                                dialog.dismiss();
                                onInvited.accept(result);
                            });
                        } catch (Exception failure) {
                            activity.runOnUiThread(() -> {
                                if (!dialog.isShowing()) return;
                                inviting[0] = false;
                                search.setEnabled(true);
                                status.setText(UiMessages.message(failure));
                                for (int i = 0; i < list.getChildCount(); i++) {
                                    LinearLayout child = (LinearLayout) list.getChildAt(i);
                                    View button = child.getChildAt(child.getChildCount() - 1);
                                    // Alpha 1 marks an eligible row from render, so buttons drawn
                                    // at 0.30 stay disabled after the failure.
                                    button.setEnabled(button.getAlpha() == 1f);
                                }
                            });
                        }
                    });
                });
                list.addView(row);
            }
            if (visible == 0) list.addView(FNFUi.label(activity, "No matching contacts.", 14, ink));
        };
        // Each keystroke redraws the whole list from the cached people array without contacting
        // the server.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            public void onTextChanged(CharSequence value, int start, int before, int count) { render[0].run(); }
            public void afterTextChanged(Editable value) {}
        });
        // Closing the dialog interrupts a running request and drops any retry that is still
        // scheduled.
        dialog.setOnDismissListener(ignored -> executor.shutdownNow());
        dialog.show();
        Appearance.dialog(dialog);
        // Widens the dialog window to the full screen width, with height following its content.
        dialog.getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        // attempts counts automatic retries for the current load, and loading stops a second fetch
        // from starting while one runs.
        int[] attempts = {0};
        boolean[] loading = {false};
        Button retry = new Button(activity);
        retry.setText("Retry contact list");
        FNFUi.control(retry, false);
        retry.setVisibility(View.GONE);
        // The retry button sits below the list and stays hidden until automatic retries run out or
        // a failure is not transient.
        root.addView(retry);
        Runnable[] fetch = new Runnable[1];
        fetch[0] = () -> {
            // Skips when a load is already running or the dialog has closed.
            if (loading[0] || !dialog.isShowing()) return;
            loading[0] = true;
            retry.setVisibility(View.GONE);
            status.setText(attempts[0] == 0 ? "Loading your people…" : "Connection interrupted. Retrying contact list…");
            executor.execute(() -> {
                try {
                    JSONObject data = ApiClient.get(activity).call(
                            resource + (groupCall ? "/people" : "/conference-people"), "GET", null);
                    activity.runOnUiThread(() -> {
                        // loading is cleared before the isShowing check so that the flag never
                        // stays set, even for a dismissed dialog.
                        loading[0] = false;
                        if (!dialog.isShowing()) return;
                        attempts[0] = 0;
                        // A missing or non-array people field becomes an empty list, which render
                        // shows as No matching contacts.
                        people[0] = data.optJSONArray("people");
                        if (people[0] == null) people[0] = new JSONArray();
                        status.setText("Tap + beside an available contact.");
                        render[0].run();
                    });
                } catch (Exception failure) {
                    // Errors without an API status, such as network exceptions, count as
                    // transient, as do statuses 408, 429 and any status from 500 up. Other
                    // statuses go straight to the retry button.
                    boolean transientFailure = !(failure instanceof ApiClient.ApiException)
                            || ((ApiClient.ApiException) failure).status == 408
                            || ((ApiClient.ApiException) failure).status == 429
                            || ((ApiClient.ApiException) failure).status >= 500;
                    Log.w("FNFConferencePicker", "directory_failed=" + failure.getClass().getSimpleName()
                            + " status=" + (failure instanceof ApiClient.ApiException ? ((ApiClient.ApiException) failure).status : 0));
                    activity.runOnUiThread(() -> {
                        loading[0] = false;
                        if (!dialog.isShowing()) return;
                        // Up to three automatic retries wait 1, 2 and then 3 seconds, so a fourth
                        // transient failure in a row shows the error and the Retry button.
                        if (transientFailure && attempts[0] < 3) {
                            attempts[0]++;
                            status.setText("Connection interrupted. Retrying contact list…");
                            // The scheduled task only hops back to the UI thread, where fetch
                            // rechecks the loading and dialog state before starting a request.
                            executor.schedule(() -> activity.runOnUiThread(fetch[0]), attempts[0], TimeUnit.SECONDS);
                        } else {
                            status.setText(UiMessages.message(failure));
                            retry.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });
        };
        // A manual retry resets the counter, which gives the user a fresh round of three automatic
        // retries.
        retry.setOnClickListener(ignored -> { attempts[0] = 0; fetch[0].run(); });
        // The first load starts only after the dialog is shown, because fetch returns early while
        // isShowing is false.
        fetch[0].run();
    }

    private static int dp(Activity activity, int value) {
        return FNFUi.dp(activity, value);
    }

    private ConferencePicker() {}
}
