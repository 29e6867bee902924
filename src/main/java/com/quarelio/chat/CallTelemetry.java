/*
 * One CallTelemetry exists per call id for the life of the process, so every caller of get shares
 * its queue and its start time. event() appends under the object's lock and send() hands the batch
 * to a single static sender thread. A batch whose post fails is logged and dropped.
 */
package com.quarelio.chat;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What happened in one call, each event with the milliseconds since the call screen opened. Events
 * queue and go to the service on flush() and whenever 40 are waiting.
 */
final class CallTelemetry {
    /**
     * Shared across all calls; flush() walks it.
     */
    private static final Map<String, CallTelemetry> calls = new ConcurrentHashMap<>();
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();
    private final ApiClient api;
    private final String id;
    /**
     * The clock starts when get first creates the entry for this id.
     */
    private final long start = SystemClock.elapsedRealtime();
    private final List<JSONObject> queue = new ArrayList<>();

    private CallTelemetry(ApiClient api, String id) {
        this.api = api;
        this.id = id;
    }

    static CallTelemetry get(Context context, String callId) {
        // A second get for the same id returns the first instance, with its original start.
        return calls.computeIfAbsent(callId, key -> new CallTelemetry(ApiClient.get(context), key));
    }

    long elapsed() {
        return SystemClock.elapsedRealtime() - start;
    }

    void event(String type, JSONObject data) throws Exception {
        boolean full;
        synchronized (this) {
            // Example: an event 2,350 ms after start becomes {type, elapsed_ms: 2350, data}.
            queue.add(ApiClient.object("type", type, "elapsed_ms", elapsed(), "data", data));
            full = queue.size() >= 40;
        }
        // Sent outside the lock, so adding events is not held up by the hand-off.
        if (full) send();
    }

    private void send() {
        List<JSONObject> batch;
        synchronized (this) {
            if (queue.isEmpty()) return;
            // Copied and cleared under the lock, so an event added meanwhile lands in the next
            // batch.
            batch = new ArrayList<>(queue);
            queue.clear();
        }
        sender.execute(() -> {
            try {
                api.telemetry("/calls/" + id + "/telemetry", ApiClient.object("events", new JSONArray(batch)));
            } catch (Exception e) {
                Log.w("FNFCall", "telemetry_failed=" + e.getClass().getSimpleName());
            }
        });
    }

    /**
     * Sends each call's waiting events, even fewer than 40.
     */
    static void flush() {
        for (CallTelemetry call : calls.values()) call.send();
    }

    /** The listed members, under their new names; members not listed are left out. */
    static JSONObject sample(Map<String, Object> members, Map<String, String> fields) throws Exception {
        // Example: members {a: 1, b: null}, fields {a: "x", b: "y"} gives {"x": 1}; b is null and
        // skipped.
        JSONObject out = new JSONObject();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            Object value = members.get(field.getKey());
            if (value != null) out.put(field.getValue(), value);
        }
        return out;
    }
}
