/*
 * Recognises cloud sharing links by their URL host, and shows a bottom-sheet dialog where the user
 * picks a content kind and a provider, then either pastes a link or runs a server-backed picker
 * session. parse is the single gate: link decoration, the Add button, clipboard pasting and picker
 * results each accept a link only when it returns a provider. The Sheet builds its views once in
 * its constructor; render then redraws the tabs and provider rows, and refresh re-checks the input
 * field. Network calls run on one single-thread executor and report back on the UI thread, while
 * picker polling uses a main-looper Handler. An epoch counter and the closed flag make late
 * replies from replaced sessions, or from a dismissed dialog, do nothing.
 */
package com.quarelio.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class CloudLinks {
    private static final boolean SHOW_DRIVE_APP_SHORTCUT = false;
    /**
     * Order matters twice: parse returns the first provider whose hosts list the link's host, and
     * render lists rows in this order. Each entry gives id, display name, landing URL, icon,
     * regional flag and photos-only flag, then the exact hosts it accepts.
     */
    static final Provider[] PROVIDERS = {
            new Provider("google-drive", "Google Drive", "https://drive.google.com/", R.drawable.cloud_google_drive, false, false, "drive.google.com", "docs.google.com"),
            new Provider("google-photos", "Google Photos", "https://photos.google.com/", R.drawable.cloud_google_photos, false, true, "photos.google.com", "photos.app.goo.gl"),
            new Provider("onedrive", "OneDrive", "https://onedrive.live.com/", R.drawable.cloud_onedrive, false, false, "onedrive.live.com", "1drv.ms"),
            new Provider("dropbox", "Dropbox", "https://www.dropbox.com/", R.drawable.cloud_dropbox, false, false, "dropbox.com", "www.dropbox.com"),
            new Provider("icloud", "iCloud", "https://www.icloud.com/", R.drawable.cloud_icloud, false, false, "icloud.com", "www.icloud.com"),
            new Provider("yandex", "Yandex Disk", "https://disk.yandex.com/", R.drawable.cloud_yandex, true, false, "disk.yandex.com", "disk.yandex.ru", "disk.360.yandex.ru", "yadi.sk"),
            new Provider("mailru", "Mail.ru Cloud", "https://cloud.mail.ru/", R.drawable.cloud_mailru, true, false, "cloud.mail.ru")
    };

    /**
     * Hosts are compared whole, not as suffixes. Regional providers appear only while
     * Sheet.regional is true, and photos providers only on the Photos and Videos tabs.
     */
    static class Provider {
        String id; String name; String url; int icon; boolean regional; boolean photos; String[] hosts;
        Provider(String id, String name, String url, int icon, boolean regional, boolean photos, String... hosts) { this.id = id; this.name = name; this.url = url; this.icon = icon; this.regional = regional; this.photos = photos; this.hosts = hosts; }
    }

    /**
     * Returns the matching provider or null and never throws. Any exception, including a null raw
     * failing at length(), ends in the catch and returns null.
     */
    static Provider parse(String raw) {
        try {
            // The cap equals the input field's 2048-character LengthFilter. It is checked before
            // trim, so surrounding whitespace counts toward it.
            if (raw.length() > 2048) return null;
            java.net.URI u = new java.net.URI(raw.trim());
            if (!"https".equalsIgnoreCase(u.getScheme()) || u.getRawUserInfo() != null || (u.getPort() != -1 && u.getPort() != 443) || u.getHost() == null) return null;
            String host = u.getHost().toLowerCase(java.util.Locale.ROOT);
            for (Provider p : PROVIDERS) {
                if (java.util.Arrays.asList(p.hosts).contains(host) || (p.id.equals("onedrive") && host.endsWith(".sharepoint.com"))) return p;
            }
        } catch (Exception ignored) {}
        return null;
    }

    static void decorate(TextView t) {
        // The pattern finds https runs that end at whitespace or an angle bracket. The match
        // filter keeps only runs that parse accepts, so other https links in the text stay plain,
        // and the transform returns the matched text unchanged.
        Linkify.addLinks(t, java.util.regex.Pattern.compile("https://[^\\s<>]+"), null,
                (s, st, en) -> parse(s.subSequence(st, en).toString()) != null, (m, u) -> u);
        t.setLinksClickable(true);
        // Without LinkMovementMethod, the link spans in a plain TextView would not respond to
        // taps.
        t.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
    }

    /**
     * The returned Sheet lets the caller forward pause, resume and setRegional while the dialog is
     * open.
     */
    static Sheet open(Activity activity, boolean showRegional, String selectedCloud, Consumer<String> send) {
        Sheet sheet = new Sheet(activity, showRegional, selectedCloud, send);
        sheet.show();
        return sheet;
    }

    static final class Sheet {
        final Activity activity;
        final Consumer<String> send;
        final Dialog dialog;
        final LinearLayout body;
        final LinearLayout tabs;
        final LinearLayout grid;
        final TextView hint;
        final EditText input;
        final TextView preview;
        final TextView feedback;
        final Button retry;
        final Button add;
        /**
         * Theme and text colours are fixed at construction and do not follow a theme change while
         * the sheet is open.
         */
        final boolean dark; final int ink; final int muted;
        boolean regional;
        /**
         * Holds the current tab label. It filters provider rows and also starts the message that
         * is sent.
         */
        String kind = "Photos";
        /**
         * enabledProviders marks providers with a server-side picker, and visibleProviders marks
         * rows to show. Both stay empty until loadProviders answers, so the first render shows
         * only the directory header.
         */
        final Set<String> enabledProviders = new HashSet<>();
        final Set<String> visibleProviders = new HashSet<>();
        /**
         * Only picker checks are posted here, so each removeCallbacksAndMessages(null) cancels
         * every pending check.
         */
        final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * With one thread, API calls, including best-effort session deletes, run in the order they
         * were submitted.
         */
        final ExecutorService cloudWorker = Executors.newSingleThreadExecutor();
        /**
         * An empty pickerId means no picker session is active.
         */
        String pickerId = "", pickerUrl = "", pickerProvider = "";
        /**
         * Increased on each new pick and on cleanup. Callbacks capture the value when they start
         * and stop if it has changed since.
         */
        int pickerEpoch = 0;
        int pickerFailures = 0;
        Runnable pickerCheck;
        boolean closed = false;
        boolean paused = false;
        /**
         * Set while a status request is running, so a retry tap, resume or scheduled check cannot
         * start a second one.
         */
        boolean pickerInFlight = false;
        boolean pickerComplete = false;
        /**
         * Measured on the elapsedRealtime clock in milliseconds, so changes to the wall clock do
         * not move the expiry.
         */
        long pickerDeadline = 0;

        Sheet(Activity activity, boolean showRegional, String selectedCloud, Consumer<String> send) {
            this.activity = activity;
            regional = showRegional;
            this.send = send;
            dark = Appearance.dark(activity);
            ink = dark ? 0xffedf6ff : 0xff173348;
            muted = dark ? 0xffb3c7d9 : 0xff607c92;
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            body = new LinearLayout(activity);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(dp(20), dp(12), dp(20), dp(22));
            body.setBackground(FNFUi.bg(dark ? 0xff182d40 : 0xfff2f9ff, dp(27)));
            ScrollView root = new ScrollView(activity);
            root.setFillViewport(false);
            root.addView(body);
            dialog.setContentView(root);
            ContentProtection.secure(dialog.getWindow());

            TextView grip = label("", 1, ink);
            grip.setBackground(FNFUi.bg(dark ? 0xff607a90 : 0xffbbd2e3, dp(4)));
            LinearLayout.LayoutParams gripParams = new LinearLayout.LayoutParams(dp(40), dp(4));
            gripParams.gravity = Gravity.CENTER; gripParams.bottomMargin = dp(16);
            body.addView(grip, gripParams);
            LinearLayout header = new LinearLayout(activity);
            header.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout titles = new LinearLayout(activity);
            titles.setOrientation(LinearLayout.VERTICAL);
            TextView eyebrow = label("FROM YOUR CLOUD", 10, FNFUi.BLUE); eyebrow.setLetterSpacing(.15f); titles.addView(eyebrow);
            titles.addView(label("Share from your cloud", 23, ink));
            header.addView(titles, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            header.addView(FNFUi.icon(activity, "Close", muted, dialog::dismiss));
            body.addView(header);

            tabs = new LinearLayout(activity); tabs.setPadding(dp(3), dp(3), dp(3), dp(3));
            tabs.setBackground(FNFUi.bg(dark ? 0xff263f54 : 0xffdfedf8, dp(16)));
            body.addView(tabs, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)));
            // Tab labels double as kind values: render finds the selected tab by comparing its
            // text with kind, so renaming a label also changes that match.
            for (String item : new String[]{"Photos", "Videos", "Documents", "Other"}) {
                TextView tab = label(item, 11, muted); tab.setGravity(Gravity.CENTER);
                // render runs so that photos-only rows appear or disappear, and refresh runs so
                // the preview shows the new kind.
                tab.setOnClickListener(v -> { kind = item; render(); refresh(); });
                tabs.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            }

            grid = new LinearLayout(activity); grid.setOrientation(LinearLayout.VERTICAL);
            body.addView(grid);
            hint = label("Open your drive, choose a file and copy its sharing link. Then return here.", 12, muted);
            body.addView(hint);
            body.addView(label("Sharing link", 12, ink));
            input = new EditText(activity); input.setSingleLine(false); input.setTextSize(14); input.setTextColor(ink); input.setHintTextColor(muted);
            input.setHint("Paste your HTTPS sharing link"); input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI);
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2048)});
            input.setPadding(dp(13), dp(10), dp(13), dp(10)); input.setBackground(FNFUi.bg(dark ? 0xff263f54 : 0xffffffff, dp(13)));
            body.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)));
            Button paste = new Button(activity); paste.setText("Paste sharing link"); FNFUi.control(paste, false);
            paste.setOnClickListener(v -> pasteLink()); body.addView(paste, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(46)));
            preview = label("", 13, dark ? 0xff9fe3bc : 0xff24734f); body.addView(preview);
            feedback = label("", 12, 0xffc15345); body.addView(feedback);
            retry = new Button(activity);
            retry.setText("Refresh selected file"); FNFUi.control(retry, false); retry.setVisibility(View.GONE);
            // Cancels the scheduled check and polls at once for the current epoch. checkPicker
            // still does nothing while paused, expired or already in flight.
            retry.setOnClickListener(v -> { if (!pickerId.isEmpty()) { feedback.setText("Checking your selected file…"); handler.removeCallbacksAndMessages(null); checkPicker(pickerEpoch, pickerId); } });
            body.addView(retry, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(46)));
            add = new Button(activity); add.setText("Add link to message"); FNFUi.control(add, true); add.setTextColor(0xffffffff);
            body.addView(add, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(50)));
            add.setOnClickListener(v -> { Provider p = parse(input.getText().toString()); if (p == null) return; send.accept(kind + " · " + p.name + "\n" + input.getText().toString().trim()); dialog.dismiss(); });
            // Every edit re-checks the link, so the Add button, preview and feedback follow the
            // text as it is typed.
            input.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s,int start,int count,int after){} public void onTextChanged(CharSequence s,int start,int before,int count){refresh();} public void afterTextChanged(Editable s){} });
            render(); refresh();
        }

        /**
         * Runs job on the worker thread and passes its result to ok on the UI thread unless the
         * sheet has closed by then. Any exception becomes a feedback message. Once closed, nothing
         * new is submitted to the shut-down executor.
         */
        void task(Callable<JSONObject> job, Consumer<JSONObject> ok) {
            if (closed) return;
            cloudWorker.execute(() -> { try { JSONObject result = job.call(); activity.runOnUiThread(() -> { if (!closed) ok.accept(result); }); } catch (Exception e) { activity.runOnUiThread(() -> { if (!closed) feedback.setText(UiMessages.message(e)); }); } });
        }

        /**
         * Adds each provider id to the enabled and visible sets by its flags, skips entries that
         * are not objects, then redraws. The sets only grow, so a second load adds to them and
         * never removes anything.
         */
        void loadProviders() { task(() -> ApiClient.get(activity).call("/cloud/options", "GET", null), r -> { JSONArray values = r.optJSONArray("providers"); if (values != null) for (int i = 0; i < values.length(); i++) { JSONObject item = values.optJSONObject(i); if (item == null) continue; if (item.optBoolean("enabled")) enabledProviders.add(item.optString("id")); if (item.optBoolean("visible")) visibleProviders.add(item.optString("id")); } render(); }); }

        void pick(Provider provider) {
            // If an unfinished session for the same provider is still before its deadline, its
            // picker URL is opened again and no new session starts.
            if (!pickerId.isEmpty() && !pickerComplete && pickerProvider.equals(provider.id) && SystemClock.elapsedRealtime() < pickerDeadline) {
                try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pickerUrl))); } catch (Exception e) { feedback.setText("No browser is available to open this provider."); }
                return;
            }
            // Taking the new epoch first makes replies for the old session, still in flight, get
            // dropped.
            int epoch = ++pickerEpoch;
            handler.removeCallbacksAndMessages(null);
            pickerComplete = false;
            pickerFailures = 0;
            feedback.setText("");
            String previous = pickerId; pickerId = "";
            // The previous session is deleted in the background, and any failure is ignored.
            if (!previous.isEmpty()) cloudWorker.execute(() -> { try { ApiClient.get(activity).call("/cloud/sessions/" + previous, "DELETE", null); } catch (Exception ignored) {} });
            hint.setText("Opening " + provider.name + "…");
            task(() -> ApiClient.get(activity).call("/cloud/start", "POST", ApiClient.object("provider", provider.id)), r -> {
                if (epoch != pickerEpoch) return;
                pickerId = r.optString("session_id"); pickerProvider = provider.id;
                // Adds the query parameter native=1 to the server's picker URL before opening it.
                pickerUrl = Uri.parse(r.optString("picker_url")).buildUpon().appendQueryParameter("native", "1").build().toString();
                // expires_in is in seconds and defaults to 600. For example, 300 gives a deadline
                // 300000 ms after now.
                pickerDeadline = SystemClock.elapsedRealtime() + r.optLong("expires_in", 600) * 1000L;
                retry.setVisibility(View.VISIBLE);
                // The first status check is scheduled 4 seconds after the browser opens, and only
                // if it opened.
                try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pickerUrl))); hint.setText("Choose your file in the browser, then return to FNF."); schedulePicker(epoch, pickerId, 4000); } catch (Exception e) { feedback.setText("No browser is available to open this provider."); }
            });
        }

        /**
         * Pending checks are dropped. resume then polls once at once if a session is unfinished,
         * and that check schedules the next one.
         */
        void pause() { paused = true; handler.removeCallbacksAndMessages(null); }

        void resume() {
            if (closed) return;
            paused = false;
            if (!pickerId.isEmpty() && !pickerComplete) checkPicker(pickerEpoch, pickerId);
        }

        void schedulePicker(int epoch, String id, long delay) {
            // Quietly skips scheduling when the sheet is closed, paused or done, or when the epoch
            // is stale, so polling stops by itself in those states.
            if (closed || paused || pickerComplete || epoch != pickerEpoch) return;
            // Clearing first keeps at most one pending check.
            handler.removeCallbacksAndMessages(null);
            pickerCheck = () -> checkPicker(epoch, id);
            handler.postDelayed(pickerCheck, delay);
        }

        void checkPicker(int epoch, String id) {
            if (closed || paused || pickerComplete || epoch != pickerEpoch || pickerInFlight) return;
            // An expired session is checked locally, with no request. The session id is kept, so a
            // later retry reaches this same message.
            if (SystemClock.elapsedRealtime() >= pickerDeadline) {
                feedback.setText("This file selection has expired. Choose your cloud provider again.");
                return;
            }
            pickerInFlight = true;
            retry.setEnabled(false);
            cloudWorker.execute(() -> {
                try {
                    JSONObject result = ApiClient.get(activity).call("/cloud/sessions/" + id, "GET", null);
                    activity.runOnUiThread(() -> {
                        // The flag is cleared before the stale-epoch return, so a late reply for
                        // an old session cannot block checks for the new one.
                        pickerInFlight = false;
                        if (closed || epoch != pickerEpoch) return;
                        retry.setEnabled(true);
                        // Any successful reply resets the failure count, so the next backoff
                        // starts again from the first step.
                        pickerFailures = 0;
                        feedback.setText("");
                        if (result.optBoolean("complete")) {
                            JSONObject selection = result.optJSONObject("selection");
                            // The server's link must pass the same parse gate as a typed link. If
                            // it does not, polling stops and the user is asked to choose again.
                            if (selection == null || parse(selection.optString("url")) == null) {
                                feedback.setText("The provider returned an unsupported link. Choose another file.");
                                return;
                            }
                            pickerComplete = true;
                            input.setText(selection.optString("url"));
                            hint.setText("Your file is ready. Add its link to your message.");
                            retry.setVisibility(View.GONE); refresh();
                            // parse cannot return null here because the check above already
                            // accepted this URL. The finished selection is sent at once and the
                            // sheet closes.
                            Provider finished = parse(selection.optString("url")); send.accept(kind + " · " + finished.name + "\n" + selection.optString("url")); dialog.dismiss();
                        } else {
                            hint.setText("Choose your file in the browser, then return to FNF.");
                            // The selection is not done yet, so the next check is scheduled 4
                            // seconds out.
                            schedulePicker(epoch, id, 4000);
                        }
                    });
                } catch (Exception e) {
                    // Logs only the exception class and any HTTP status, not the session id or
                    // link.
                    Log.w("FNFCloud", "Picker check: " + e.getClass().getSimpleName() + (e instanceof ApiClient.ApiException ? " HTTP " + ((ApiClient.ApiException) e).status : ""));
                    activity.runOnUiThread(() -> {
                        pickerInFlight = false;
                        if (closed || epoch != pickerEpoch) return;
                        retry.setEnabled(true);
                        // The retry policy decides whether to reconnect. Its delay uses the
                        // failure count, already increased, so the first failure passes 1, and the
                        // HTTP status, or 0 when the exception carries none.
                        if (CloudPickerRetryPolicy.retryable(e)) {
                            int status = e instanceof ApiClient.ApiException ? ((ApiClient.ApiException) e).status : 0;
                            feedback.setText("Connection interrupted. Reconnecting to your file selection…");
                            schedulePicker(epoch, id, CloudPickerRetryPolicy.delay(++pickerFailures, status));
                        } else {
                            // A 410 reply is reported as an expired selection. Other errors that
                            // cannot be retried show their usual message, and polling stops either
                            // way.
                            feedback.setText(e instanceof ApiClient.ApiException && ((ApiClient.ApiException) e).status == 410
                                    ? "This file selection has expired. Choose your cloud provider again."
                                    : UiMessages.message(e));
                        }
                    });
                }
            });
        }

        /**
         * Runs on every dismissal. closed stops task callbacks and checks, and the epoch bump
         * makes in-flight replies stale. The session delete is queued before shutdown, which still
         * runs tasks already submitted.
         */
        void cleanup() {
            closed = true;
            pickerEpoch++;
            handler.removeCallbacksAndMessages(null);
            String id = pickerId;
            if (!id.isEmpty()) cloudWorker.execute(() -> { try { ApiClient.get(activity).call("/cloud/sessions/" + id, "DELETE", null); } catch (Exception ignored) {} });
            cloudWorker.shutdown();
        }

        int dp(float value) { return FNFUi.dp(activity, value); }
        TextView label(String value,int sp,int color){TextView t=FNFUi.label(activity,value,sp,color);t.setPadding(0,dp(5),0,dp(5));return t;}

        /**
         * Ignored while the dialog is not showing; otherwise the rows are redrawn for the new
         * setting.
         */
        void setRegional(boolean value) { if (!dialog.isShowing()) return; regional = value; render(); }

        /**
         * Repaints the tab highlight, then rebuilds the whole provider list from scratch.
         */
        void render() {
            for (int i = 0; i < tabs.getChildCount(); i++) {
                TextView tab = (TextView) tabs.getChildAt(i);
                boolean selectedTab = tab.getText().toString().equals(kind);
                tab.setTextColor(selectedTab ? FNFUi.BLUE : muted);
                tab.setBackground(FNFUi.bg(selectedTab ? (dark ? 0xff35536b : 0xffffffff) : 0, dp(12)));
            }
            grid.removeAllViews();
            TextView directory = label("Cloud drives / " + kind, 11, dark ? 0xffb8ddff : FNFUi.BLUE);
            directory.setPadding(dp(10), dp(9), dp(10), dp(9)); directory.setBackground(FNFUi.bg(dark ? 0xff203f58 : 0xffe4f2fd, dp(10)));
            LinearLayout.LayoutParams directoryParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); directoryParams.setMargins(0,dp(10),0,dp(6)); grid.addView(directory, directoryParams);
            for (Provider provider : PROVIDERS) {
                // A row is shown only if the server marked it visible, it passes the regional
                // setting, and it is not photos-only while kind is Documents or Other. So the
                // google-photos row is hidden on the Documents tab.
                if (!visibleProviders.contains(provider.id) || (provider.regional && !this.regional) || (provider.photos && !kind.equals("Photos") && !kind.equals("Videos"))) continue;
                LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(12), dp(5), dp(12), dp(5));
                row.setBackground(FNFUi.ripple(FNFUi.bg(dark ? 0xff243c50 : 0xffffffff, dp(10)), activity));
                ImageView icon = new ImageView(activity); icon.setImageResource(provider.icon); icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                row.addView(icon, new LinearLayout.LayoutParams(dp(27), dp(27)));
                LinearLayout labels = new LinearLayout(activity); labels.setOrientation(LinearLayout.VERTICAL); labels.setPadding(dp(12),0,0,0);
                TextView name = label(provider.name, 14, ink); name.setPadding(0,0,0,0); labels.addView(name);
                // There are three row modes: providers with a server picker open a session, a
                // google-drive row without one opens the app, and the rest open the provider's
                // website for manual copying.
                TextView meta = label(enabledProviders.contains(provider.id) ? "Choose a file" : provider.id.equals("google-drive") ? "Open Drive app" : "Open provider", 10, muted);
                meta.setPadding(0,dp(2),0,0);
                labels.addView(meta);
                row.addView(labels, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); row.addView(label("›", 25, muted));
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(55)); rowParams.setMargins(0,0,0,dp(3)); grid.addView(row, rowParams);
                row.setContentDescription(enabledProviders.contains(provider.id) ? "Choose from " + provider.name : provider.id.equals("google-drive") ? "Open Drive app" : "Open " + provider.name);
                row.setOnClickListener(v -> {
                    if (enabledProviders.contains(provider.id)) pick(provider);
                    else if (provider.id.equals("google-drive")) openDriveApp();
                    else {
                        hint.setText("Choose in " + provider.name + ", use Share → Copy link, then paste it below. Sign-in stays on the provider’s website.");
                        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(provider.url))); } catch (Exception e) { feedback.setText("No browser is available to open this provider."); }
                    }
                });
                FNFUi.feedback(row);
            }
        }

        // Launches the Google Drive app when installed; otherwise offers to
        // open the Drive website in a browser.
        void openDriveApp() {
            hint.setText("In Google Drive, choose a file, use Share → Copy link, then return and tap Paste sharing link.");
            try {
                // getLaunchIntentForPackage returns null when the package is not installed. That
                // case, or a failed launch, falls through to the website offer below.
                Intent launch = activity.getPackageManager().getLaunchIntentForPackage("com.google.android.apps.docs");
                if (launch != null) { activity.startActivity(launch); return; }
            } catch (Exception ignored) {}
            new ProtectedDialogBuilder(activity).setTitle("Google Drive app is not installed")
                    .setItems(new String[]{"Open Drive website", "Cancel"}, (dialog, which) -> {
                        if (which == 0) try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://drive.google.com/"))); } catch (Exception e) { feedback.setText("No browser is available to open Google Drive."); }
                    }).show();
        }

        void pasteLink() {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
            ClipData contents = clipboard == null ? null : clipboard.getPrimaryClip();
            // Only a clip with exactly one item is read. CloudLinkText.single gets parse as its
            // test and yields an empty string when no accepted link is found, which the next check
            // rejects.
            String value = contents == null || contents.getItemCount() != 1 ? "" : CloudLinkText.single(contents.getItemAt(0).getText(), raw -> parse(raw) != null);
            if (value.isEmpty()) {
                feedback.setText("Copy one supported cloud sharing link, then tap Paste sharing link.");
                return;
            }
            input.setText(value);
            // Places the cursor at the end of the pasted link.
            input.setSelection(input.length());
            hint.setText("Check that the recipient has permission to open this file.");
            refresh();
        }

        void refresh() {
            String raw = input.getText().toString();
            // Add is enabled only for a link that parse accepts, and its colour shows the same
            // state.
            Provider p = parse(raw); add.setEnabled(p != null); add.setAlpha(1f);
            add.setBackground(FNFUi.ripple(FNFUi.bg(p != null ? FNFUi.BLUE : (dark ? 0xff34536b : 0xff59758b), dp(12)), activity));
            preview.setVisibility(p == null ? View.GONE : View.VISIBLE);
            preview.setText(p == null ? "" : p.name + " · " + kind);
            // Empty input and valid links clear feedback, which also erases any earlier network or
            // picker message.
            feedback.setText(raw.isEmpty() || p != null ? "" : "Use a sharing link from one of the supported providers.");
        }

        void show() {
            // The listener is set before showing, so any dismissal, by button, back press or Add,
            // runs cleanup.
            dialog.setOnDismissListener(d -> cleanup());
            dialog.show(); loadProviders();
            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); window.setGravity(Gravity.BOTTOM);
            // Height is the smaller of 720dp and 90% of the screen. For example, at density 2.75
            // on a 2400px screen, 720dp is 1980px and 90% is 2160px, so 1980px is used.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, Math.min(dp(720), (int) (activity.getResources().getDisplayMetrics().heightPixels * .9f)));
            // ADJUST_RESIZE lets the window shrink above the keyboard so the link field stays
            // reachable.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            ContentProtection.secure(window);
        }
    }
}
