/*
 * Robolectric tests of small policy classes. Each is fed plain flags and numbers, or lambdas that
 * return or throw on demand, so every branch can be forced. Design settings are checked through
 * SharedPreferences.
 */
package com.quarelio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Color;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.UnknownHostException;
import java.util.List;

import javax.net.ssl.SSLException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules and helpers the jobs rest on, grouped by the class that holds them. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void dnsRecoveryFallsBackOnlyForUnknownHostsAndKeepsBothErrors() throws Exception {
        // getByAddress builds the address without any DNS query, so the test needs no network.
        List<InetAddress> local = List.of(InetAddress.getByAddress("chat", new byte[]{127, 0, 0, 1}));
        // The fallback throws AssertionError, which proves it is not called when the preferred
        // resolver succeeds.
        DnsRecovery.Result preferred = DnsRecovery.resolve("chat", host -> local, host -> { throw new AssertionError(); });
        assertSame(local, preferred.addresses);
        assertFalse(preferred.fallback);
        DnsRecovery.Result fallback = DnsRecovery.resolve("chat", host -> { throw new UnknownHostException("doh"); }, host -> local);
        assertTrue(fallback.fallback);
        try {
            // When both resolvers fail, the first one's exception is thrown and the second is
            // attached as its first suppressed exception.
            DnsRecovery.resolve("chat", host -> { throw new UnknownHostException("doh"); },
                    host -> { throw new UnknownHostException("system"); });
            fail();
        } catch (UnknownHostException e) {
            assertEquals("doh", e.getMessage());
            assertEquals("system", e.getSuppressed()[0].getMessage());
        }
    }

    @Test
    public void retryAndRecoveryPoliciesStopAtTheirEdges() {
        // With the same flag set, GET may retry but POST may not; with it clear, POST may. TLS and
        // protocol errors are refused in the cases shown.
        assertTrue(NetworkRetryPolicy.allows("GET", true, new IOException()));
        assertTrue(NetworkRetryPolicy.allows("POST", false, new IOException()));
        assertFalse(NetworkRetryPolicy.allows("POST", true, new IOException()));
        assertFalse(NetworkRetryPolicy.allows("GET", false, new SSLException("tls")));
        assertFalse(NetworkRetryPolicy.allows("GET", false, new ProtocolException()));

        // Status 0 defers only when the second flag is set, 425 defers and 404 does not, and a
        // true third flag stops deferral even for 503.
        assertTrue(EncryptionMaintenancePolicy.defer(0, true, false));
        assertFalse(EncryptionMaintenancePolicy.defer(0, false, false));
        assertTrue(EncryptionMaintenancePolicy.defer(425, false, false));
        assertFalse(EncryptionMaintenancePolicy.defer(404, false, false));
        assertFalse(EncryptionMaintenancePolicy.defer(503, true, true));

        // The passing call puts the lower id first; swapping the ids, or changing the numbers as
        // the cases below do, makes it not due.
        assertTrue(ConferenceIceRecovery.due("a", "b", false, 1, 0, 2, false, true, 15_000));
        assertFalse(ConferenceIceRecovery.due("b", "a", false, 1, 0, 2, false, true, 15_000));
        assertFalse(ConferenceIceRecovery.due("a", "b", false, 10_000, 0, 0, false, true, 17_999));
        assertFalse(ConferenceIceRecovery.due("a", "b", false, 1, 1, 0, false, true, 15_000));
        assertFalse(ConferenceIceRecovery.due("a", "b", false, 1, 0, 3, false, true, 15_000));

        assertTrue(WaitingMusicPolicy.play(false, false, 0));
        assertTrue(WaitingMusicPolicy.play(false, true, 2));
        assertFalse(WaitingMusicPolicy.play(false, false, 1));
        assertFalse(WaitingMusicPolicy.play(true, true, 0));
    }

    @Test
    public void conferenceConnectionLabelsRememberAnEarlierConnection() {
        // A new status reads as connecting. COMPLETED counts as connected, so a later DISCONNECTED
        // says reconnecting because a connection was seen before.
        ConferenceConnectionStatus status = new ConferenceConnectionStatus();
        assertEquals("Connecting…", status.label());
        status.update("COMPLETED");
        assertEquals("Connected in conference", status.label());
        status.update("DISCONNECTED");
        assertEquals("Reconnecting…", status.label());
        status.update("FAILED");
        assertEquals("Connection failed", status.label());
        status.update("CLOSED");
        assertEquals("Disconnected", status.label());
    }

    @Test
    public void simNumberLookupTriesLineOneThenSubscription() {
        // The line-one number goes through the given formatter and is tagged with the method name
        // passed in.
        SimNumberLookup.Result line = SimNumberLookup.resolve(() -> "07700 900123", "line1", () -> "+447700900999", n -> n.replace(" ", ""));
        assertEquals("07700900123", line.number);
        assertEquals("line1", line.method);
        // A SecurityException from the line-one lookup falls through to the subscription lookup.
        SimNumberLookup.Result subscription = SimNumberLookup.resolve(() -> { throw new SecurityException(); }, "line1", () -> "+447700900999", n -> n);
        assertEquals("+447700900999", subscription.number);
        assertEquals("subscription_info", subscription.method);
        // A blank line-one value and a formatter that returns null for the subscription number
        // give an empty number and "unavailable".
        SimNumberLookup.Result none = SimNumberLookup.resolve(() -> " ", "line1", () -> "x", n -> null);
        assertEquals("", none.number);
        assertEquals("unavailable", none.method);
    }

    @Test
    public void appDesignFallsBackAndReportsOnlyRealChanges() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(Color.parseColor("#182b3b"), AppDesign.color(context, "text_color", "#182b3b"));
        // Stored settings that are not JSON make the readers return their defaults instead of
        // throwing.
        context.getSharedPreferences("fnf_admin_design", Context.MODE_PRIVATE).edit().putString("settings", "not json").commit();
        assertEquals(14, AppDesign.number(context, "name_size", 14));
        JSONObject design = new JSONObject().put("text_color", "nonsense").put("name_size", 16);
        // apply returns true when stored values change and false for an equal copy. The nonsense
        // colour still reads back as the default, while the size of 16 is used.
        assertTrue(AppDesign.apply(context, design));
        assertFalse(AppDesign.apply(context, new JSONObject(design.toString())));
        assertEquals(Color.parseColor("#182b3b"), AppDesign.color(context, "text_color", "#182b3b"));
        assertEquals(16, AppDesign.number(context, "name_size", 14));
        assertFalse(AppDesign.apply(context, null));
    }

    @Test
    public void workCallWordingReadsUiBeforeBusinessUi() throws Exception {
        // ui wins over business_ui: while ui is present, a key only in business_ui gets the
        // default. business_ui is read only when ui is missing, and null input gives the default.
        JSONObject both = new JSONObject("{\"ui\":{\"a\":\"ui\"},\"business_ui\":{\"a\":\"b\",\"c\":\"b\"}}");
        assertEquals("ui", WorkCallWording.text(both, "a", "d"));
        assertEquals("d", WorkCallWording.text(both, "c", "d"));
        assertEquals("b", WorkCallWording.text(new JSONObject("{\"business_ui\":{\"a\":\"b\"}}"), "a", "d"));
        assertEquals("d", WorkCallWording.text(null, "a", "d"));
    }
}
