package stub.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import com.quarelio.chat.MainActivity;

import stub.device.AndroidKeyStoreProvider;

/**
 * The launcher: stands in for a phone running FNF. Starts MainActivity in Robolectric against
 * the service stand-in, prints what the screen shows, and takes typed lines for what a person
 * does (see HELP). Started by stubs/launcher/start; each launcher is one phone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    static final String HELP = String.join("\n",
            "  tap TEXT            tap the shown button or text (or its spoken description)",
            "  type HINT = TEXT    type into the field whose hint is HINT",
            "  back                press Back",
            "  wait [SECONDS]      let time pass (default 2)",
            "  grant PERMISSION    grant a permission, e.g. grant READ_CONTACTS",
            "  outbox ADDRESS      what the service delivered to a number or e-mail address",
            "  device              what the service delivered to this phone's FNF (approval requests)",
            "  sms NUMBER          Play services hands the newest SMS to NUMBER to the app; you allow it",
            "  screenshot FILE     save the screen as a PNG",
            "  screen              print the screen again",
            "  quit");
    private final OkHttpClient http = new OkHttpClient();
    private Activity activity;
    private CharSequence lastToast;

    @Test
    public void phone() throws Exception {
        AndroidKeyStoreProvider.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("FNF is open. Commands:\n" + HELP);
        settle(3);
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equals("quit")) break;
            try {
                if (run(line)) print();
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
            case "back": activity.onBackPressed(); settle(1); return true;
            case "wait": settle(rest.isEmpty() ? 2 : Double.parseDouble(rest)); return true;
            case "grant": {
                Application app = RuntimeEnvironment.getApplication();
                shadowOf(app).grantPermissions(rest.contains(".") ? rest : "android.permission." + rest);
                System.out.println("granted " + rest);
                return false;
            }
            case "device":
                rest = activity.getSharedPreferences("identity", 0).getString("device", "");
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
            case "screenshot": screenshot(rest); return false;
            case "screen": return true;
            default: System.out.println("Commands:\n" + HELP); return false;
        }
    }

    /** Lets the app run for a while: background work finishes and timers fire. */
    private void settle(double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
    }

    private void print() {
        System.out.println("---- screen ----");
        System.out.print(new Screen(activity).describe());
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && toast != lastToast) System.out.println("(toast) " + toast);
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
                "com.google.android.gms.auth.api.phone.permission.SEND");
        settle(0.5);
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        if (asked == null) throw new IllegalStateException("the app is not waiting for an SMS");
        System.out.println("Allow FNF to read this message? \"" + text + "\" -> Allow");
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
