/*
 * Reads this phone's number off the SIM on a background thread to prefill sign-in, and hands the
 * result to the UI thread. Each start cancels the lookup before it and gives the new one its own
 * flag; SimNumberLookup.resolve tries the line-1 number and then the first active subscription's
 * number. Delivery happens only if that lookup's flag is still unset.
 */
package com.quarelio.chat;

import android.app.Activity;
import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Reads this phone's own number off the SIM in the background, to prefill sign-in. stop() drops
 * a result that has not landed yet, so none arrives after logout.
 */
final class SimPilot {
    /**
     * Points to the latest lookup's flag; start replaces it, so stop cancels only the newest
     * lookup.
     */
    private static AtomicBoolean current = new AtomicBoolean();

    private SimPilot() {}

    static synchronized void start(Activity activity, Consumer<SimNumberLookup.Result> done) {
        stop();
        AtomicBoolean cancelled = new AtomicBoolean();
        current = cancelled;
        Context app = activity.getApplicationContext();
        new Thread(() -> {
            SimNumberLookup.Result result = SimNumberLookup.resolve(
                    () -> app.getSystemService(TelephonyManager.class).getLine1Number(), "line1",
                    () -> {
                        List<SubscriptionInfo> active = app.getSystemService(SubscriptionManager.class)
                                .getActiveSubscriptionInfoList();
                        // Only the first active subscription is read; null when there are none.
                        return active == null || active.isEmpty() ? null : active.get(0).getNumber();
                    },
                    number -> number.replaceAll("[^0-9+]", ""));
            // The flag is read on the UI thread, so a stop on that thread before this runs keeps
            // done from being called.
            activity.runOnUiThread(() -> { if (!cancelled.get()) done.accept(result); });
        }, "FNFSimPilot").start();
    }

    static synchronized void stop() {
        current.set(true);
    }
}
