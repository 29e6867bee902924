/*
 * Drives the group call screens end to end under Robolectric, against the local test service.
 * Setup signs this phone up, then signs up three friends elsewhere, each with a conversation
 * opened to this account and a MeshPeer that can join rooms and exchange signals. Each test
 * reaches the call screen through startGroup, a notification action or a one-to-one handover. It
 * then polls the service's stub room record through member, or watches the screen, until the
 * expected state appears. Every MediaPlayer created is collected so that music can tell whether
 * waiting or hold music is playing. The peers are closed after each test.
 */
package com.quarelio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import stub.device.Phone;
import stub.launcher.Screen;

@RunWith(RobolectricTestRunner.class)
public class GroupCallTest {
    private Application app;
    private String me, myPhone;
    /**
     * friends, phones and peers are filled together in setup, so one index names the same friend
     * in all three lists.
     */
    private final List<JSONObject> friends = new ArrayList<>();
    private final List<String> phones = new ArrayList<>();
    private final List<MeshPeer> peers = new ArrayList<>();
    /**
     * A copy-on-write list lets music iterate over a snapshot while the shadow's create listener
     * keeps adding players.
     */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();

    @Before
    public void threeFriends() throws Exception {
        // The service has to be up before any ApiClient call below.
        TestService.up();
        // The listener is registered before any activity exists, so no player created during a
        // test is missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        app = RuntimeEnvironment.getApplication();
        myPhone = TestService.newPhone();
        TestService.signUp(ApiClient.get(app), myPhone);
        // me is the public_id by which this phone's entry is found in room participant lists.
        me = ApiClient.get(app).call("/me", "GET", null).getJSONObject("user").getString("public_id");
        for (int i = 0; i < 3; i++) {
            String phone = TestService.newPhone();
            JSONObject friend = TestService.signUpElsewhere(phone);
            // Each friend opens a conversation with this account using the friend's own access
            // token.
            TestService.stub("/api/v1/conversations", new JSONObject().put("user_id", me), friend.getString("access_token"));
            friends.add(friend);
            phones.add(phone);
            peers.add(new MeshPeer(friend));
        }
    }

    @After
    public void hangUp() {
        // Every peer's connections are closed so that nothing carries over into the next test.
        for (MeshPeer peer : peers) peer.close();
    }

    /** Home, New group call, the chosen friends, Start: the group call screen. */
    private Screen startGroup(String kind, int... chosen) {
        Screen home = new Screen(Robolectric.buildActivity(MainActivity.class).setup().get());
        home.waitFor("New group call");
        home.tap("New group call");
        home.waitFor(phones.get(0));
        // chosen indexes into phones, so startGroup("voice", 0, 1) taps the first two friends.
        for (int index : chosen) home.tap(phones.get(index));
        home.tap("Start " + kind + " group call");
        // A video call is also granted the camera; the grant comes before the call activity is
        // built.
        if (kind.equals("video")) home.allow("android.permission.RECORD_AUDIO", "android.permission.CAMERA");
        else home.allow("android.permission.RECORD_AUDIO");
        // The call activity is built from the intent the home screen actually started, with its
        // room extra intact.
        return new Screen(Robolectric.buildActivity(MeshCallActivity.class, CallTest.started(home, MeshCallActivity.class)).setup().get());
    }

    private String room(Screen call) throws Exception {
        // The room id is read from the JSON held in the activity's "room" extra.
        return new JSONObject(call.activity.getIntent().getStringExtra("room")).getString("public_id");
    }

    private JSONObject member(String room, String user) throws Exception {
        JSONArray people = TestService.stub("/stub/group-calls/" + room, null).getJSONArray("participants");
        // This returns null when the user is not listed; callers catch the exception this causes
        // and treat it as "not yet".
        for (int i = 0; i < people.length(); i++) if (people.getJSONObject(i).getString("user_id").equals(user)) return people.getJSONObject(i);
        return null;
    }

    private boolean music() {
        // Music counts as playing if any player ever created is playing.
        for (MediaPlayer player : players) if (player.isPlaying()) return true;
        return false;
    }

    @Test
    public void aGroupCallFromHomeConnectsTheMeshHoldsAddsAndLeaves() throws Exception {
        Screen call = startGroup("voice", 0, 1);
        String room = room(call);
        // Friend 0 has not joined yet, so the screen shows them as ringing.
        call.waitFor(phones.get(0) + " · Ringing…");
        // Music plays while this phone is alone in the room.
        CallTest.until(call, this::music, "waiting music while alone");
        peers.get(0).join(room);
        peers.get(1).join(room);
        // Once both friends join, the header counts three participants and three connections.
        call.waitFor("Conference · 3 participants · 3 connected");
        CallTest.until(call, () -> !music(), "the music stopping once others talk");
        // The mesh needs friend 0 and friend 1 connected to each other as well; this reads friend
        // 0's state keyed by friend 1's public_id.
        CallTest.until(call, () -> peers.get(0).states.get(friends.get(1).optString("public_id")) == org.webrtc.PeerConnection.PeerConnectionState.CONNECTED,
                "the other two connecting to each other");

        call.tap("Hold call");
        // The hold only counts once the service's participant record has on_hold true.
        CallTest.until(call, () -> { try { return member(room, me).getBoolean("on_hold"); } catch (Exception e) { return false; } }, "the service seeing the hold");
        CallTest.until(call, this::music, "waiting music while on hold");
        call.waitFor("On hold · Conference continues");
        // A heartbeat in flight can leave the control's label behind; it resumes either way.
        call.tap(call.find("Resume call") != null ? "Resume call" : "Hold call");
        CallTest.until(call, () -> { try { return !member(room, me).getBoolean("on_hold"); } catch (Exception e) { return false; } }, "the resume");

        call.tap("Add to call");
        call.waitFor("Already in this conference");
        // Only the digits from index 6 on are typed, so the search must match part of a number.
        call.type("Name, username, department or extension", phones.get(2).substring(6));
        // Friend 0 is already in the conference, so the search results leave them out.
        assertFalse(call.shows(phones.get(0)));
        call.tap("Add @" + TestService.username(friends.get(2)) + " to call · Available");
        CallTest.until(call, () -> { try { return member(room, friends.get(2).getString("public_id")) != null; } catch (Exception e) { return false; } }, "the invite");
        assertEquals("invited", member(room, friends.get(2).getString("public_id")).getString("status"));
        // The push to friend 2's device is the last message in that device's outbox, and it must
        // carry the room id.
        JSONArray pushes = TestService.stub("/stub/outbox?to=" + friends.get(2).getString("device_id"), null).getJSONArray("messages");
        assertTrue(pushes.getJSONObject(pushes.length() - 1).getString("text").contains(room));

        call.waitFor("Leave conference");
        call.tap("Leave conference");
        // Leaving must reach the service as status "left" before the peers leave.
        CallTest.until(call, () -> { try { return member(room, me).getString("status").equals("left"); } catch (Exception e) { return false; } }, "the leave reaching the service");
        peers.get(0).leave();
        peers.get(1).leave();
        // With this phone and both friends gone, the service ends the room.
        assertEquals("ended", TestService.stub("/stub/group-calls/" + room, null).getString("status"));
    }

    /** A friend starts a group call with me; Play services hands FNF the service's push. */
    private String rung(int friend) throws Exception {
        // The friend creates a voice room listing this account. The service's push for this device
        // is then delivered, and the main looper is idled so the notification exists before the
        // caller taps an action.
        String room = peers.get(friend).api("/group-calls", new JSONObject().put("user_ids", new JSONArray().put(me)).put("kind", "voice")).getString("public_id");
        Phone.push(TestService.push(ApiClient.get(app).device));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return room;
    }

    @Test
    public void aRungGroupCallIsDeclinedOrJoinedFromItsNotification() throws Exception {
        String declined = rung(0);
        Screen.action(app, "Decline", null);
        // A fresh home screen only gives CallTest.until a screen to idle while it polls for the
        // decline.
        CallTest.until(new Screen(Robolectric.buildActivity(MainActivity.class).setup().get()), () -> {
            try { return member(declined, me).getString("status").equals("left"); } catch (Exception e) { return false; }
        }, "the decline leaving the room");

        String joined = rung(1);
        // The friend joins first, so the room already has two connected members once this phone
        // joins.
        peers.get(1).join(joined);
        Screen.action(app, "Join", null);
        // The Join action starts the call screen, and its intent is taken here to check the room
        // it carries.
        Intent room = shadowOf(app).getNextStartedActivity();
        JSONObject listed = new JSONObject(room.getStringExtra("room"));
        assertEquals(joined, listed.getString("public_id"));
        // A member whose name is empty still gets a tile.
        JSONArray members = listed.getJSONArray("participants");
        // Every participant's name is blanked, and the screen built from this intent must still
        // count both members.
        for (int i = 0; i < members.length(); i++) members.getJSONObject(i).put("name", "");
        Screen call = new Screen(Robolectric.buildActivity(MeshCallActivity.class, room.putExtra("room", listed.toString())).setup().get());
        call.waitFor("Conference · 2 participants · 2 connected");
    }

    @Test
    public void addingSomeoneTurnsAOneToOneCallIntoAConference() throws Exception {
        // TestPeer answers the one-to-one call as friend 0 and is closed in finally whatever
        // happens.
        TestPeer first = new TestPeer(friends.get(0));
        try {
            Screen home = new Screen(Robolectric.buildActivity(MainActivity.class).setup().get());
            home.waitFor(phones.get(0));
            home.tap(phones.get(0));
            home.waitFor("Share from cloud");
            home.tap("Voice call");
            home.allow("android.permission.RECORD_AUDIO");
            org.robolectric.android.controller.ActivityController<CallActivity> screen =
                    Robolectric.buildActivity(CallActivity.class, CallTest.started(home, CallActivity.class)).setup();
            Screen call = new Screen(screen.get());
            // The peer answers using the call_id the call screen received in its intent.
            first.answer(call.activity.getIntent().getStringExtra("call_id"));
            // A running timer beginning "00:0" shows that the call has connected.
            CallTest.until(call, () -> call.shows("00:0"), "the call connecting");
            // The microphone is muted before adding someone, so the handover can be checked for
            // carrying the mute.
            call.tap("Mute microphone");
            call.tap("Add to call");
            call.waitFor("Already in this call");
            call.type("Name, username, department or extension", phones.get(1).substring(6));
            call.tap("Add @" + TestService.username(friends.get(1)) + " to call · Available");
            // Adding a third person finishes the one-to-one screen, which hands over to the
            // conference.
            CallTest.until(call, () -> call.activity.isFinishing(), "the call screen handing over");
            // The finished activity is taken through its lifecycle to destroy before the next
            // started intent is read.
            screen.pause().stop().destroy();
            Intent conference = CallTest.started(call, MeshCallActivity.class);
            JSONObject room = new JSONObject(conference.getStringExtra("room"));
            // _local_mic false in the room extra means the microphone stays muted in the
            // conference.
            assertFalse("the microphone stays muted", room.getBoolean("_local_mic"));
            String members = room.getJSONArray("participants").toString();
            assertTrue(members.contains(friends.get(0).getString("public_id")) && members.contains(friends.get(1).getString("public_id")));
            // The other side learns of the move on its next poll, which then holds a conference
            // object.
            CallTest.until(call, () -> first.lastPoll.optJSONObject("conference") != null, "the other side being moved too");
        } finally {
            first.close();
        }
    }

    @Test
    public void aModeratedWorkGroupCallSaysSoAndUploadsEvidence() throws Exception {
        // The business and moderation stubs are keyed by this phone, and call context is switched
        // to work for enterprise "B0" before the call starts.
        TestService.stub("/stub/business", new JSONObject().put("phone", myPhone).put("name", "Acme"));
        TestService.stub("/stub/moderation", new JSONObject().put("phone", myPhone));
        ApiClient.get(app).call("/account/call-context", "POST", new JSONObject().put("mode", "work").put("enterprise_id", "B0"));
        Screen call = startGroup("voice", 0);
        String room = room(call);
        call.waitFor("Work conference · Acme · recorded");
        peers.get(0).join(room);
        call.waitFor("Conference · 2 participants · 2 connected");
        // The connected call runs for a moment before the leave.
        Thread.sleep(1500);
        call.tap("Leave conference");
        CallTest.until(call, () -> {
            try {
                String evidence = TestService.stub("/stub/group-calls/" + room, null).getJSONArray("evidence").toString();
                // Both a microphone entry and a playback entry must be in the room's evidence.
                return evidence.contains("\"microphone\"") && evidence.contains("\"playback\"");
            } catch (Exception e) {
                return false;
            }
        }, "the evidence arriving");
    }

    @Test
    public void aDroppedPeerIsRecoveredByAnIceRestart() throws Exception {
        Screen call = startGroup("voice", 0);
        peers.get(0).join(room(call));
        call.waitFor("Conference · 2 participants · 2 connected");
        // Every connection's network is dropped at once, so the screen must notice and show
        // reconnecting.
        org.webrtc.PeerConnection.dropNetwork();
        call.waitFor("Reconnecting…");
        // Up to 30 seconds of wall time are allowed. Each pass advances the shadow clock by one
        // second and idles, so time-based retries inside the app can fire.
        long end = System.currentTimeMillis() + 30_000;
        while (!call.shows("Connected in conference") && System.currentTimeMillis() < end) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            call.idle();
            Thread.sleep(200);
        }
        call.waitFor(phones.get(0) + " · Connected in conference");
    }

    @Test
    public void aPhoneWithOnlyABackCameraAsksFirst() throws Exception {
        // The phone reports only a back camera, so a video call must ask before using it.
        Phone.cameras(false);
        Screen call = startGroup("video", 0);
        call.waitFor("Use rear camera?");
        call.tap("Use rear camera");
        call.waitFor(phones.get(0) + " · Ringing…");
    }

    @Test
    public void aSignalFromAChangedIdentityEndsTheConference() throws Exception {
        Screen call = startGroup("voice", 0);
        String room = room(call);
        MeshPeer peer = peers.get(0);
        peer.join(room);
        call.waitFor("Conference · 2 participants · 2 connected");
        // The peer's identity is kept except for public_key, which is swapped for a different
        // value.
        JSONObject forged = peer.identity().put("public_key", "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE");
        // A well-formed ICE signal is wrapped with the forged identity and posted to this phone
        // through the service.
        peer.api("/group-calls/" + room + "/signals", new JSONObject().put("type", "ice").put("recipient", me)
                .put("payload", peer.wire(me, "ice", new JSONObject().put("candidate", "candidate:1 1 tcp 1 127.0.0.1 9 typ host")
                        .put("sdpMid", "0").put("sdpMLineIndex", 0), forged)));
        // The screen rejects the signal and shows the identity toast.
        CallTest.until(call, () -> "Conference identity could not be verified.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), "the identity failure");
    }
}
