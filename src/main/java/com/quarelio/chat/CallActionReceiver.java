/*
 * Handles the End and Decline actions from call notifications. After checking the id and action,
 * it marks the call closed, broadcasts an in-app CALL_CHANGED "ended" event and stops the
 * keep-alive service before any network work. It then keeps the broadcast alive with goAsync and
 * tells the server on a background thread: a leave for group calls, or a declined or ended status
 * otherwise.
 */
package com.quarelio.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class CallActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String id = intent.getStringExtra("fnf_call_id");
        if (!CallNotifications.validId(id)) return;
        String action = intent.getAction();
        if (!"com.quarelio.chat.END_CALL".equals(action) && !"com.quarelio.chat.DECLINE_CALL".equals(action)) return;
        CallNotifications.markClosed(context, id);
        context.sendBroadcast(new Intent("com.quarelio.chat.CALL_CHANGED")
                .setPackage(context.getPackageName())
                .putExtra("fnf_call_id", id)
                .putExtra("fnf_call_action", "ended"));
        CallKeepAliveService.stop(context, id);
        // goAsync lets the receiver outlive onReceive while the thread runs, and finish must be
        // called exactly once.
        PendingResult result = goAsync();
        AtomicBoolean finished = new AtomicBoolean();
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable watchdog = () -> {
            // compareAndSet makes whichever runs first, the 8-second timer or the thread's post,
            // finish the result; the other does nothing.
            if (finished.compareAndSet(false, true)) result.finish();
        };
        handler.postDelayed(watchdog, 8000);
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                ApiClient api = ApiClient.get(app);
                // Without a stored session nothing is sent, but the local cleanup above has
                // already happened.
                if (api.ensureSession()) {
                    api.call((intent.getBooleanExtra("group_call", false)
                            ? "/group-calls/" + id + "/leave" : "/calls/" + id), "POST",
                            intent.getBooleanExtra("group_call", false) ? new JSONObject() :
                                    ApiClient.object("status", "com.quarelio.chat.DECLINE_CALL".equals(action)
                                            ? "declined" : "ended"));
                }
            } catch (Exception safeFailure) {
                // Only the exception class name is logged.
                Log.w("FNFCall", "notification_action="
                        + safeFailure.getClass().getSimpleName());
            } finally {
                // Running the watchdog at once finishes the broadcast as soon as the thread ends,
                // before the 8 seconds are up.
                handler.post(watchdog);
            }
        }, "FNFCallAction").start();
    }
}
