/*
 * Checks three smaller group call rules under Robolectric. MeshRoute.selected turns a WebRTC stats
 * map into a route label. CallLeaveOutbox drops a leave the service refuses and keeps one it
 * cannot send yet. Offers from a peer that arrive before MeshCallActivity opens are replayed to
 * it. The helpers until and status poll the test service, and status reads one participant's
 * status from a room.
 */
package com.quarelio.chat;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GroupRulesTest {
    /**
     * Builds a map from alternating key and value arguments, so members("a", 1, "b", 2) gives
     * {a=1, b=2}. An odd count reads past the end and throws.
     */
    private static Map<String, Object> members(Object... pairs) {
        Map<String, Object> out = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) out.put((String) pairs[i], pairs[i + 1]);
        return out;
    }

    @Test
    public void theMeshRouteIsRelayDirectOrUnknown() {
        // The stats run from transport T through selected pair P to local L and remote R. A relay
        // remote gives "Relay" and srflx gives "Direct". A missing candidate, or no transport ids
        // at all, gives "unknown".
        Map<String, Map<String, Object>> stats = new HashMap<>();
        stats.put("T", members("selectedCandidatePairId", "P"));
        stats.put("P", members("localCandidateId", "L", "remoteCandidateId", "R"));
        stats.put("L", members("candidateType", "host"));
        stats.put("R", members("candidateType", "relay"));
        assertEquals("Relay", MeshRoute.selected(stats, List.of("T")));
        stats.put("R", members("candidateType", "srflx"));
        assertEquals("Direct", MeshRoute.selected(stats, List.of("T")));
        stats.remove("R");
        assertEquals("unknown", MeshRoute.selected(stats, List.of("T")));
        assertEquals("unknown", MeshRoute.selected(stats, List.of()));
    }

    private static void until(BooleanSupplier condition, String what) throws Exception {
        // The condition is polled every 50 ms for up to 15 seconds; past that the test fails,
        // naming what never happened.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError(what + " never happened");
            Thread.sleep(50);
        }
    }

    private static String status(String room, String user) {
        try {
            JSONArray people = TestService.stub("/stub/group-calls/" + room, null).getJSONArray("participants");
            // Statuses are read the way the service stores them, such as "joined" or "left".
            for (int i = 0; i < people.length(); i++) if (people.getJSONObject(i).getString("user_id").equals(user)) return people.getJSONObject(i).getString("status");
        } catch (Exception ignored) {
            // asked again
        }
        // An empty string means the user is not listed or the read failed; callers simply ask
        // again.
        return "";
    }

    @Test
    public void aLeaveRefusedForGoodIsDroppedAndOneThatCannotGoYetIsKept() throws Exception {
        TestService.up();
        Application app = RuntimeEnvironment.getApplication();
        ApiClient api = ApiClient.get(app);
        String phone = TestService.newPhone();
        JSONObject session = TestService.signUp(api, phone);
        String me = session.getJSONObject("user").getString("public_id");
        // This account is recorded under the push preferences before the outbox is used.
        app.getSharedPreferences("push", Context.MODE_PRIVATE).edit().putString("account", me).commit();
        JSONObject friend = TestService.signUpElsewhere(TestService.newPhone());
        JSONObject room = api.call("/group-calls", "POST", ApiClient.object("user_ids", new JSONArray().put(friend.getString("public_id")), "kind", "voice"));
        String id = room.getString("public_id");
        // The first participant's joined_at is the value a genuine leave must carry.
        String joinedAt = room.getJSONArray("participants").getJSONObject(0).getString("joined_at");
        SharedPreferences outbox = app.getSharedPreferences("call-leave-outbox", Context.MODE_PRIVATE);

        // A leave naming a join that never happened is refused by the service. The outbox drops
        // it, and this phone stays joined.
        CallLeaveOutbox.conference(app, id, "an earlier join", me);
        until(() -> outbox.getAll().isEmpty(), "the refused leave being dropped");
        assertEquals("joined", status(id, me));

        // With the session gone, the leave cannot be sent, so one second later it is still the
        // single outbox entry.
        api.forgetSession();
        CallLeaveOutbox.conference(app, id, joinedAt, me);
        Thread.sleep(1000);
        assertEquals("kept while signed out", 1, outbox.getAll().size());
        // Signing back in with the trusted device token lets the kept leave go out. It then
        // reaches the service as "left" and is removed from the outbox.
        api.session(api.call("/auth/phone/login", "POST", ApiClient.object("phone", phone, "pin", "123456",
                "device_id", api.device, "trusted_device_token", session.getString("trusted_device_token"))));
        until(() -> status(id, me).equals("left"), "the kept leave reaching the service");
        until(() -> outbox.getAll().isEmpty(), "the sent leave leaving the outbox");
    }

    @Test
    public void offersSentBeforeTheCallScreenHasItsPeersAreReplayed() throws Exception {
        TestService.up();
        Application app = RuntimeEnvironment.getApplication();
        // The friend signs up first, so their id sorts lower and they make the offer.
        JSONObject friend = TestService.signUpElsewhere(TestService.newPhone());
        // The short pause keeps the two sign-ups apart in time.
        Thread.sleep(5);
        ApiClient api = ApiClient.get(app);
        String me = TestService.signUp(api, TestService.newPhone()).getJSONObject("user").getString("public_id");
        // The ratchet store for this account is set up before any conference signal has to be
        // read.
        RatchetStore.get(app, api, me, notice -> { }).initialize();
        MeshPeer peer = new MeshPeer(friend);
        try {
            String id = peer.api("/group-calls", new JSONObject().put("user_ids", new JSONArray().put(me)).put("kind", "voice")).getString("public_id");
            // This phone joins, as a handoff does, before its call screen opens.
            JSONObject room = api.call("/group-calls/" + id + "/join", "POST", new JSONObject());
            peer.join(id);
            // The friend has a peer entry for this phone once its offer has gone out.
            until(() -> peer.peers.containsKey(me), "the friend offering");
            // An extra second lets the offer settle at the service before the call screen exists
            // to receive it.
            Thread.sleep(1000);
            stub.launcher.Screen call = new stub.launcher.Screen(org.robolectric.Robolectric.buildActivity(MeshCallActivity.class,
                    new android.content.Intent(app, MeshCallActivity.class).putExtra("room", room.toString())).setup().get());
            // The screen only reaches two connected if it replays the earlier offer.
            call.waitFor("Conference · 2 participants · 2 connected");
        } finally {
            peer.close();
        }
    }
}
