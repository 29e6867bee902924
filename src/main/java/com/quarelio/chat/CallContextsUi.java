/*
 * Lets the user switch calls between a personal mode and a work mode. It fetches the current call
 * context from the server on a background thread and builds a dialog from the server-supplied
 * text, then posts the chosen mode back. show refuses while a call is active, loads the data on a
 * single-thread executor, and builds the dialog on the UI thread. add creates one button per
 * option, and save queues the POST onto that same executor. The executor is shut down when the
 * dialog is dismissed, when loading fails, or when the account is not eligible.
 */
package com.quarelio.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class CallContextsUi {
    static void show(Activity a, Runnable changed) {
        // activeId is non-empty from CallKeepAliveService.onStartCommand until its onDestroy, so
        // the mode cannot change in the middle of a call.
        if (!CallKeepAliveService.activeId.isEmpty()) {
            Toast.makeText(a, "Finish the current call before switching modes.", Toast.LENGTH_LONG).show();
            return;
        }
        // There is one executor per dialog, and save reuses it, so POSTs from repeated clicks run
        // one at a time in click order.
        ExecutorService e = Executors.newSingleThreadExecutor();
        e.execute(() -> {
            try {
                JSONObject d = ApiClient.get(a).call("/account/call-context", "GET", null);
                a.runOnUiThread(() -> {
                    // The isFinishing check keeps a dialog from being attached to a closing
                    // activity. Ineligible accounts get neither a dialog nor a message.
                    if (a.isFinishing() || !d.optBoolean("eligible")) { e.shutdown(); return; }
                    JSONObject copy = d.optJSONObject("copy");
                    LinearLayout root = new LinearLayout(a); root.setOrientation(LinearLayout.VERTICAL);
                    int p = FNFUi.dp(a, 18); root.setPadding(p, p, p, p);
                    // Builds the status text from the mode. For example, mode "work" with a null
                    // enterprise_name shows current_prefix, work_label, " · " and choose_business.
                    // Any other mode shows personal_label. The notice follows after a blank line.
                    TextView status = FNFUi.label(a, copy.optString("current_prefix") + " " +
                        (d.optString("mode").equals("work")
                            ? copy.optString("work_label") + " · " + (d.isNull("enterprise_name") ? copy.optString("choose_business") : d.optString("enterprise_name"))
                            : copy.optString("personal_label")) + "\n\n" + copy.optString("notice"), 14,
                        Appearance.dark(a) ? 0xffeaf3fa : 0xff173348);
                    root.addView(status);
                    ScrollView s = new ScrollView(a); s.addView(root);
                    AlertDialog dlg = new ProtectedDialogBuilder(a).setTitle(copy.optString("title")).setView(s)
                        .setNegativeButton(copy.optString("close"), null).create();
                    // Every way of closing the dialog shuts the executor down. A POST that is
                    // already running still finishes, because shutdown does not interrupt it.
                    dlg.setOnDismissListener(x -> e.shutdown());
                    add(a, root, copy.optString("personal_button"), () -> save(a, dlg, status, e, "personal", null, copy, changed));
                    JSONArray jobs = d.optJSONArray("accounts");
                    // Adds one button per entry in accounts, with {business} replaced by that
                    // account's name. If the array is missing, only the personal button appears.
                    if (jobs != null) for (int i = 0; i < jobs.length(); i++) { JSONObject job = jobs.optJSONObject(i);
                        add(a, root, copy.optString("work_button").replace("{business}", job.optString("name")), () -> save(a, dlg, status, e, "work", job.optString("public_id"), copy, changed)); }
                    dlg.show(); Appearance.dialog(dlg);
                });
            } catch (Exception ex) { e.shutdown(); a.runOnUiThread(() -> Toast.makeText(a, UiMessages.message(ex), Toast.LENGTH_LONG).show()); }
        });
    }
    static void add(Activity a, LinearLayout root, String text, Runnable action) {
        Button b = new Button(a); b.setText(text); FNFUi.control(b, false);
        b.setOnClickListener(x -> action.run()); root.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
    static void save(Activity a, AlertDialog dlg, TextView status, ExecutorService e, String mode, String enterprise, JSONObject copy, Runnable changed) {
        // enterprise is null for personal mode and is passed to ApiClient.object unchanged.
        e.execute(() -> { try { ApiClient.get(a).call("/account/call-context", "POST", ApiClient.object("mode", mode, "enterprise_id", enterprise));
            // On success, the dialog is closed if it is still showing, the changed callback runs,
            // and a mode-specific toast taken from copy appears. On failure, the error text
            // replaces the status label and the dialog stays open so the user can retry.
            a.runOnUiThread(() -> { if (dlg.isShowing()) dlg.dismiss(); changed.run(); Toast.makeText(a, copy.optString(mode.equals("work") ? "work_saved" : "personal_saved"), Toast.LENGTH_LONG).show(); });
        } catch (Exception ex) { a.runOnUiThread(() -> status.setText(UiMessages.message(ex))); } });
    }
    private CallContextsUi() {}
}
