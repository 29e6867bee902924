/*
 * Stores pending "leave group call" requests in SharedPreferences and retries them on one
 * background thread until the server accepts them or rejects them permanently. conference stores
 * one row per call id and queues an immediate drain. resume captures the application context and,
 * once per process, schedules drain every 4 seconds after a 1-second delay. drain sends only rows
 * for the signed-in account on this device, newest first.
 */
package com.quarelio.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class CallLeaveOutbox {
    /**
     * A single thread means two drain passes never run at the same time.
     */
    private static final ScheduledExecutorService sender = Executors.newSingleThreadScheduledExecutor();
    private static Context app;
    private static boolean started;
    static synchronized void resume(Context c) {
        app = c.getApplicationContext();
        if (!started) { started = true; sender.scheduleWithFixedDelay(CallLeaveOutbox::drain, 1, 4, TimeUnit.SECONDS); }
    }
    /**
     * Rows are keyed by callId, so a second leave for the same call overwrites the first. commit
     * writes synchronously before drain is queued.
     */
    static synchronized void conference(Context c, String callId, String joinedAt, String account) {
        if (!CallNotifications.validId(callId) || joinedAt == null || joinedAt.isEmpty() || account == null || account.isEmpty()) return;
        resume(c);
        try {
            JSONObject row = ApiClient.object("account", account, "device", ApiClient.get(c).device, "id", callId,
                "joined_at", joinedAt, "created_at", System.currentTimeMillis());
            c.getSharedPreferences("call-leave-outbox", Context.MODE_PRIVATE).edit().putString(callId, row.toString()).commit();
            sender.execute(CallLeaveOutbox::drain);
        } catch (Exception e) { Log.w("FNFLeave", "queue_failed=" + e.getClass().getSimpleName()); }
    }
    private static void drain() {
        Context c = app; if (c == null) return;
        SharedPreferences p = c.getSharedPreferences("call-leave-outbox", Context.MODE_PRIVATE);
        SharedPreferences session = c.getSharedPreferences("push", Context.MODE_PRIVATE);
        String account = session.getString("account", "");
        ApiClient api = ApiClient.get(c);
        List<Map.Entry<String, ?>> rows = new ArrayList<>(p.getAll().entrySet());
        // Sorts by created_at in descending order, so the newest leave is sent first.
        rows.sort((a, b) -> Long.compare(created(b.getValue()), created(a.getValue())));
        for (Map.Entry<String, ?> entry : rows) {
            try {
                // Rows that cannot be parsed or have no created_at are deleted. Rows older than
                // 86,400,000 ms (24 hours) are deleted as well.
                if (created(entry.getValue()) == 0) { remove(p, entry); continue; }
                JSONObject r = new JSONObject(String.valueOf(entry.getValue()));
                if (System.currentTimeMillis() - r.optLong("created_at") > 86_400_000L) { remove(p, entry); continue; }
                // Rows for another account or device stay queued until that account and device are
                // current again.
                if (!account.equals(r.optString("account")) || !api.device.equals(r.optString("device"))) continue;
                // Without a session, the whole pass stops and retries on the next scheduled run.
                if (!api.ensureSession()) break;
                api.call("/group-calls/" + r.getString("id") + "/leave", "POST",
                    ApiClient.object("expected_joined_at", r.getString("joined_at")));
                remove(p, entry);
            } catch (ApiClient.ApiException e) {
                // Statuses 403, 404, 410 and 422 are treated as final, and the row is dropped. Any
                // other failure keeps the row and ends this pass, so later rows wait for the next
                // run.
                if (e.status == 403 || e.status == 404 || e.status == 410 || e.status == 422) remove(p, entry);
                else { Log.w("FNFLeave", "leave_retry status=" + e.status); break; }
            } catch (Exception e) { Log.w("FNFLeave", "leave_retry=" + e.getClass().getSimpleName()); break; }
        }
    }
    private static long created(Object value) {
        try { return new JSONObject(String.valueOf(value)).optLong("created_at"); } catch (Exception e) { return 0; }
    }
    private static synchronized void remove(SharedPreferences p, Map.Entry<String, ?> expected) {
        // Deletes the row only if the stored value still equals the one that was read, so a row
        // that conference rewrote during sending is kept and sent again.
        if (Objects.equals(p.getString(expected.getKey(), null), expected.getValue()))
            p.edit().remove(expected.getKey()).commit();
    }
    private CallLeaveOutbox() {}
}
