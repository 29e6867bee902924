/*
 * Runs FNF's MainActivity under Robolectric as one phone driven from standard input: phone() reads
 * each line, run() carries out the command, follow() then builds the screens and services the app
 * started, and print() shows the result. The fields hold the current activity's controller, the
 * stopped screens beneath it and the running services, which follow() and phone() keep in step as
 * screens open and finish. Commands that act on the app call settle() before the screen is read,
 * so the main looper and background work can catch up. A failing command prints its message and
 * the loop goes on.
 */
package stub.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import com.quarelio.chat.MainActivity;

import stub.device.ContactsProvider;
import stub.device.FingerprintSensor;
import stub.device.Phone;

/**
 * The launcher: stands in for a phone running FNF. Starts MainActivity in Robolectric against
 * the service stand-in, prints what the screen shows, and takes typed lines for what a person
 * does (see HELP). Started by stubs/launcher/start; each launcher is one phone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = FingerprintSensor.class)
public class Launcher {
    static final String HELP = String.join("\n",
            "  tap TEXT            tap the shown button or text (or its spoken description)",
            "  type HINT = TEXT    type into the field whose hint is HINT",
            "  back                press Back",
            "  wait [SECONDS]      let time pass (default 2)",
            "  grant PERMISSION... allow permissions when asked, e.g. grant RECORD_AUDIO CAMERA",
            "  outbox ADDRESS      what the service delivered to a number or e-mail address",
            "  device              what the service delivered to this phone's FNF (its pushes)",
            "  sms NUMBER          Play services hands the newest SMS to NUMBER to the app; you allow it",
            "  contact NAME = NUMBER   add someone to this phone's address book",
            "  clipboard TEXT      copy TEXT, as from another app",
            "  browser LINK        on the picker page the browser shows, choose the file at LINK; back to FNF",
            "  pick FILE           in the system's file picker, choose FILE from this computer's disk",
            "  fingerprint         touch the fingerprint sensor with an enrolled finger",
            "  push                Play services hands the newest push for this phone to FNF",
            "  notifications       what the notification shade shows, with each notification's actions",
            "  action TITLE        tap a notification action, e.g. action Hang Up",
            "  reply TEXT          type TEXT into a notification's reply and send it",
            "  network drop        the network drops under every call on this phone for a moment",
            "  camera back-only    this phone has only a back camera (camera both: front and back)",
            "  screenshot FILE     save the screen as a PNG",
            "  screen              print the screen again",
            "  quit");
    private final OkHttpClient http = new OkHttpClient();
    private ActivityController<? extends Activity> controller;
    private final java.util.Deque<ActivityController<? extends Activity>> below = new java.util.ArrayDeque<>();
    private final java.util.List<org.robolectric.android.controller.ServiceController<?>> services = new java.util.ArrayList<>();
    private Activity activity;
    private android.widget.Toast lastToast;
    private String browserPage = "";

    @Test
    public void phone() throws Exception {
        Phone.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        System.out.println("FNF is open. Commands:\n" + HELP);
        settle(3);
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equals("quit")) break;
            try {
                boolean show = run(line);
                if (follow()) show = true;
                if (activity.isFinishing() && !below.isEmpty()) {
                    controller.pause().stop().destroy();
                    // A finished screen with one below is destroyed and the stopped one below is
                    // restarted, as Back returns to it on a phone.
                    controller = below.pop().restart().resume();
                    activity = controller.get();
                    settle(1);
                    // What the closed screen started as it went (a call handing over to a conference).
                    follow();
                    show = true;
                }
                if (activity.isFinishing()) {
                    // The person left FNF; tapping its icon opens it again.
                    System.out.println("(FNF closed; opening it again from its icon)");
                    // Unlike a phone, which would show its home screen, a new MainActivity is
                    // built at once, so the loop always has a screen to read.
                    controller = Robolectric.buildActivity(MainActivity.class).setup();
                    activity = controller.get();
                    settle(3);
                    show = true;
                }
                if (show) print();
            } catch (Exception | AssertionError e) {
                System.out.println("! " + e.getMessage());
            }
        }
    }

    private boolean run(String line) throws Exception {
        String word = line.split(" ", 2)[0];
        String rest = line.length() > word.length() ? line.substring(word.length() + 1).trim() : "";
        Screen screen = new Screen(activity);
        switch (word) {
            case "tap": screen.tap(rest); settle(1); return true;
            case "type": {
                int eq = rest.indexOf(" = ");
                if (eq < 0) throw new IllegalArgumentException("type HINT = TEXT");
                screen.type(rest.substring(0, eq).trim(), rest.substring(eq + 3));
                settle(1);
                return true;
            }
            case "back": {
                // As on a phone, Back goes to the dialog on top when one shows.
                android.app.Dialog top = screen.dialog();
                if (top != null) top.onBackPressed();
                else activity.onBackPressed();
                settle(1);
                return true;
            }
            case "wait": settle(rest.isEmpty() ? 2 : Double.parseDouble(rest)); return true;
            case "grant": {
                String[] permissions = rest.split("\\s+");
                for (int i = 0; i < permissions.length; i++) {
                    if (!permissions[i].contains(".")) permissions[i] = "android.permission." + permissions[i];
                }
                screen.allow(permissions);
                System.out.println("allowed " + String.join(" ", permissions));
                settle(1);
                return true;
            }
            case "contact": {
                int eq = rest.indexOf(" = ");
                if (eq < 0) throw new IllegalArgumentException("contact NAME = NUMBER");
                ContactsProvider.add(rest.substring(0, eq).trim(), rest.substring(eq + 3).trim());
                System.out.println("added " + rest);
                return false;
            }
            case "clipboard":
                ((android.content.ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE))
                        .setPrimaryClip(android.content.ClipData.newPlainText("text", rest));
                System.out.println("copied");
                return false;
            case "browser": browser(rest); return true;
            case "push": push(); return true;
            case "network":
                org.webrtc.PeerConnection.dropNetwork();
                System.out.println("(the network dropped)");
                settle(1);
                return true;
            case "camera":
                Phone.cameras(!rest.equals("back-only"));
                System.out.println(rest.equals("back-only") ? "this phone now has only a back camera" : "this phone has a front and a back camera");
                return false;
            case "notifications": {
                for (android.service.notification.StatusBarNotification shown : activity.getSystemService(android.app.NotificationManager.class).getActiveNotifications()) {
                    android.app.Notification n = shown.getNotification();
                    StringBuilder actions = new StringBuilder();
                    if (n.actions != null) for (android.app.Notification.Action a : n.actions) actions.append(" [").append(a.title).append(']');
                    System.out.println("(notification) " + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + ": "
                            + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT) + actions);
                }
                return false;
            }
            case "action": Screen.action(activity, rest, null); settle(2); return true;
            case "reply": Screen.action(activity, null, rest); settle(2); return true;
            case "fingerprint":
                System.out.println(FingerprintSensor.touch() ? "fingerprint recognised" : "no fingerprint prompt is open");
                settle(2);
                return true;
            case "device":
                rest = activity.getSharedPreferences("identity", Context.MODE_PRIVATE).getString("device", "");
                // fall through: the outbox for this phone's device id
            case "outbox": {
                JSONArray messages = outbox(rest);
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject m = messages.getJSONObject(i);
                    System.out.println(m.getString("channel") + " to " + m.getString("to") + ": " + m.getString("text"));
                }
                if (messages.length() == 0) System.out.println("nothing delivered to " + rest);
                return false;
            }
            case "sms": sms(rest); return true;
            case "pick": {
                org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
                if (asked == null || !Intent.ACTION_OPEN_DOCUMENT.equals(asked.intent.getAction())) throw new IllegalStateException("no file picker is open");
                shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(new java.io.File(rest).getAbsoluteFile())));
                System.out.println("(picker) chose " + rest);
                settle(2);
                return true;
            }
            case "screenshot": screenshot(rest); return false;
            case "screen": return true;
            default: System.out.println("Commands:\n" + HELP); return false;
        }
    }

    /** Lets the app run for a while: background work finishes and timers fire. */
    private void settle(double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            // Main-looper time advances in 100 ms steps while the thread also sleeps, so work on
            // other threads gets real time as well.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Does what the system would with what the app started: its own screens open on top (and the
     * one below shows again when they close), its services run.
     */
    private boolean follow() throws Exception {
        boolean opened = false;
        // Only activities in FNF's own package are built; anything else is printed by handedOn and
        // never runs, unlike a phone, where the other app would open.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(activity.getPackageName())) {
                handedOn(intent);
                continue;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // A screen that finished itself as it opened this one (a call handing over) closes.
            if (activity.isFinishing()) controller.pause().stop().destroy();
            else below.push(controller.pause().stop());
            controller = Robolectric.buildActivity(screen, intent).setup();
            activity = controller.get();
            opened = true;
        }
        Application app = RuntimeEnvironment.getApplication();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            @SuppressWarnings("unchecked")
            Class<? extends android.app.Service> service = (Class<? extends android.app.Service>) Class.forName(started.getComponent().getClassName());
            // Each start builds a new instance and gives it start id 1, whereas Android hands a
            // repeated start to the running instance with the next start id.
            services.add(Robolectric.buildService(service, started).create().startCommand(0, 1));
        }
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) {
            for (org.robolectric.android.controller.ServiceController<?> running : new java.util.ArrayList<>(services)) {
                // Every running instance of the stopped class is destroyed.
                if (running.get().getClass().getName().equals(stopped.getComponent().getClassName())) {
                    running.destroy();
                    services.remove(running);
                }
            }
        }
        if (opened) settle(2);
        return opened;
    }

    /** The newest push for this phone, handed to FNF as Play services would. */
    private void push() throws Exception {
        JSONArray pushes = outbox(activity.getSharedPreferences("identity", Context.MODE_PRIVATE).getString("device", ""));
        JSONObject push = null;
        for (int i = 0; i < pushes.length(); i++) if (pushes.getJSONObject(i).getString("channel").equals("push")) push = new JSONObject(pushes.getJSONObject(i).getString("text"));
        if (push == null) throw new IllegalStateException("nothing was pushed to this phone");
        System.out.println("(push) " + push);
        Phone.push(push);
        settle(1);
    }

    /** What the app handed to another app: the SMS app, the browser. */
    private void handedOn(Intent intent) {
        if (intent.getData() != null && "smsto".equals(intent.getData().getScheme())) {
            System.out.println("(SMS app) to " + intent.getData().getSchemeSpecificPart() + ": " + intent.getStringExtra("sms_body"));
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            System.out.println("(browser) opened " + intent.getDataString());
            if (intent.getDataString().startsWith("https://chat-service.example/stub/cloud/picker/")) browserPage = intent.getDataString();
        } else if (Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction())) {
            System.out.println("(system picker) choose a " + intent.getType() + " file: pick FILE");
        } else if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            System.out.println("(system) FNF asks for " + String.join(", ",
                    intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")) + ": allow with grant");
        } else {
            System.out.println("(another app) " + intent);
        }
    }

    private void browser(String link) throws Exception {
        if (browserPage.isEmpty()) throw new IllegalStateException("the browser shows no picker page");
        Request request = new Request.Builder().url(browserPage)
                .post(new okhttp3.FormBody.Builder().add("url", link).build()).build();
        try (Response response = http.newCall(request).execute()) {
            System.out.println("(browser) " + response.body().string().replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim());
        }
        // Back to FNF: it pauses while the browser shows and resumes after.
        controller.pause();
        controller.resume();
        settle(2);
    }

    private void print() {
        System.out.println("---- screen ----");
        System.out.print(new Screen(activity).describe());
        android.widget.Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) System.out.println("(toast) " + ShadowToast.getTextOfLatestToast());
        lastToast = toast;
        System.out.println("----------------");
    }

    private JSONArray outbox(String to) throws Exception {
        Request request = new Request.Builder()
                .url("https://chat-service.example/stub/outbox?to=" + URLEncoder.encode(to, "UTF-8")).build();
        try (Response response = http.newCall(request).execute()) {
            return new JSONObject(response.body().string()).getJSONObject("data").getJSONArray("messages");
        }
    }

    /** As Play services would: the SMS goes to the consent receiver, the person allows it. */
    private void sms(String number) throws Exception {
        JSONArray messages = outbox(number);
        if (messages.length() == 0) throw new IllegalStateException("no SMS for " + number);
        String text = messages.getJSONObject(messages.length() - 1).getString("text");
        activity.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, new Intent("com.google.android.gms.auth.api.phone.ACTION_USER_CONSENT")),
                SmsRetriever.SEND_PERMISSION);
        settle(0.5);
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        if (asked == null) throw new IllegalStateException("the app is not waiting for an SMS");
        System.out.println("Allow FNF to read this message? \"" + text + "\" -> Allow");
        // Consent is always given, with the newest message to that number; a phone would let the
        // person deny it.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, text));
        settle(1);
    }

    private void screenshot(String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}
