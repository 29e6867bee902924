/*
 * Runs whole call scenarios against the test service. The app signs up one phone, while a TestPeer
 * acting for a second account drives the other side, and Screen wraps activities to tap, wait and
 * read text. placeCall opens MainActivity, taps into the chat and builds CallActivity from the
 * intent the app fired. receiveCall instead delivers the service's push and answers from the
 * notification. until and started poll for up to 15 s while idling the screen, and on failure
 * report what the screen shows.
 */
package com.quarelio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stub.launcher.Screen;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private Application app;
    private String phone;
    private JSONObject friend;
    private String friendPhone, chat;
    private TestPeer peer;
    /** FNF's home and chats, behind the call screen. */
    private org.robolectric.android.controller.ActivityController<MainActivity> main;
    /**
     * Every MediaPlayer the app creates is recorded here by the shadow's create listener, so
     * ringing can see whether ringback or hold music is playing.
     */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();

    /**
     * The friend signs up elsewhere and opens the conversation with this account's public id, so
     * the chat exists before the app first loads its list.
     */
    @Before
    public void twoPeopleInAChat() throws Exception {
        TestService.up();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        app = RuntimeEnvironment.getApplication();
        phone = TestService.newPhone();
        TestService.signUp(ApiClient.get(app), phone);
        friendPhone = TestService.newPhone();
        friend = TestService.signUpElsewhere(friendPhone);
        peer = new TestPeer(friend);
        chat = peer.api("/conversations", new JSONObject().put("user_id",
                ApiClient.get(app).call("/me", "GET", null).getJSONObject("user").getString("public_id"))).getString("public_id");
    }

    /**
     * Releases the peer after each test. Tests that replace peer partway through close the old one
     * themselves first.
     */
    @After
    public void hangUp() {
        peer.close();
    }

    /**
     * Polls the condition every 20 ms, idling the screen so queued UI work runs. If the thread is
     * interrupted it returns quietly instead of failing.
     */
    static void until(Screen screen, BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError(what + " never happened. The screen reads:\n" + screen.describe());
            screen.idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    /** What the app started as it opened this activity, within 15 seconds. */
    static Intent started(Screen screen, Class<?> activity) {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            screen.idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) return intent;
        }
        throw new AssertionError(activity.getSimpleName() + " never started. The screen reads:\n" + screen.describe());
    }

    /** Opens the chat with the friend and starts a call from it; returns the call screen. */
    private Screen placeCall(String button) {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Screen home = new Screen(main.get());
        // The friend's phone number shows once the chat list has loaded. "Share from cloud"
        // appearing shows the chat itself is open before the call button is tapped.
        home.waitFor(friendPhone);
        home.tap(friendPhone);
        home.waitFor("Share from cloud");
        home.tap(button);
        // Grants the permissions the button asks for. A video call needs the camera as well as the
        // microphone.
        if (button.equals("Video call")) home.allow("android.permission.RECORD_AUDIO", "android.permission.CAMERA");
        else home.allow("android.permission.RECORD_AUDIO");
        // Robolectric does not launch activities, so the call screen is built from the intent the
        // app tried to start. Home is paused as it would be behind it.
        Intent call = started(home, CallActivity.class);
        main.pause();
        return new Screen(Robolectric.buildActivity(CallActivity.class, call).setup().get());
    }

    private String callId(Screen call) {
        return call.activity.getIntent().getStringExtra("call_id");
    }

    /**
     * Any playing player counts, so the same check serves for ringback and for hold music.
     */
    private boolean ringing() {
        for (MediaPlayer player : players) if (player.isPlaying()) return true;
        return false;
    }

    /** The push the service sent this phone reaches FNF; the person answers from its notification. */
    private Screen receiveCall(String kind) throws Exception {
        ring(peer.call(chat, kind));
        Screen.action(app, "Answer", null);
        Intent incoming = shadowOf(app).getNextStartedActivity();
        assertTrue("the answer opens the incoming call", incoming.getBooleanExtra("incoming", false));
        return new Screen(Robolectric.buildActivity(CallActivity.class, incoming).setup().get());
    }

    /** Play services hands FNF the service's push for this call. */
    private void ring(String id) throws Exception {
        JSONObject push = TestService.push(ApiClient.get(app).device);
        assertEquals(id, push.getString("call_id"));
        stub.device.Phone.push(push);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static List<String> strings(org.json.JSONArray array) {
        List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(array.optString(i));
        return out;
    }

    private JSONObject serviceCall(String id) throws Exception {
        return TestService.stub("/stub/calls/" + id, null);
    }

    /**
     * The timer reads 00:0x or 00:1x, so only the first 20 seconds of a call count as connected.
     */
    private static boolean connected(Screen call) {
        return call.shows("00:0") || call.shows("00:1");
    }

    /**
     * Ringback must be heard before the answer and stop once the timer runs and the peer reports
     * CONNECTED.
     */
    @Test
    public void aVoiceCallRingsThenConnectsAndRuns() throws Exception {
        Screen call = placeCall("Voice call");
        call.waitFor("Ringing…");
        until(call, this::ringing, "the ringback playing");
        peer.answer(callId(call));
        call.waitFor("00:0");
        until(call, () -> peer.state == org.webrtc.PeerConnection.PeerConnectionState.CONNECTED, "the peer connecting");
        assertTrue(!ringing());
    }

    @Test
    public void anIncomingVideoCallConnectsAndItsControlsWork() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Screen home = new Screen(main.get());
        // "No calls yet." confirms the history starts empty, so the entry checked at the end can
        // only come from this call.
        home.waitFor("No calls yet.");
        Screen call = receiveCall("video");
        main.pause();
        until(call, () -> connected(call), "the call connecting");
        // Each control is checked by the status text it shows. The camera is toggled off and back
        // on, and switching cameras must not end the call.
        call.tap("Mute microphone");
        call.waitFor("Microphone muted");
        call.tap("Unmute microphone");
        call.waitFor("Microphone on");
        call.tap("Turn speaker off");
        call.waitFor("Speaker off");
        call.tap("Toggle camera");
        call.waitFor("Camera off");
        call.tap("Toggle camera");
        call.waitFor("Camera on");
        call.tap("Switch camera");
        call.idle();
        assertTrue("the call runs on", !call.activity.isFinishing());
        call.tap("End call");
        until(call, () -> call.activity.isFinishing(), "the call screen closing");
        until(call, () -> serviceStatus(callId(call)).equals("ended"), "the service ending the call");
        // Home, back in front, shows the call as ended without being opened again.
        main.resume();
        home.waitFor(" · Duration 0:0");
        assertTrue(home.shows("Incoming · Video call"));
    }

    @Test
    public void holdIsSeenOnBothSidesWithWaitingMusic() throws Exception {
        Screen call = placeCall("Voice call");
        peer.answer(callId(call));
        until(call, () -> connected(call), "the call connecting");
        call.tap("Hold call");
        // The peer's last poll must report hold.peer true before the local screen is checked, so
        // the hold has reached the service and not only the UI.
        until(call, () -> peer.lastPoll.optJSONObject("hold") != null && peer.lastPoll.optJSONObject("hold").optBoolean("peer"), "the other side seeing the hold");
        call.waitFor("On hold");
        until(call, this::ringing, "waiting music playing");
        call.tap("Resume call");
        until(call, () -> !peer.lastPoll.optJSONObject("hold").optBoolean("peer"), "the other side seeing the resume");
        until(call, () -> !ringing(), "waiting music stopping");
        // The reverse direction is checked too: the peer holds, and the app names who held.
        peer.hold(true);
        call.waitFor("The other person put this call on hold");
    }

    @Test
    public void aVoiceCallSwitchesToVideoWithConsentAndBack() throws Exception {
        Screen call = placeCall("Voice call");
        peer.answer(callId(call));
        until(call, () -> connected(call), "the call connecting");
        // Camera permission is granted before switching, since the switch to video needs the
        // camera.
        shadowOf(app).grantPermissions("android.permission.CAMERA");
        call.tap("Switch between voice and video");
        call.waitFor("Video is on.");
        call.waitFor("FNF · Video call");
        until(call, () -> peer.video, "the other camera turning on");
        call.tap("Switch between voice and video");
        call.waitFor("Switched to voice.");
        call.waitFor("FNF · Voice call");
        until(call, () -> !peer.video, "the other camera turning off");

        // With acceptVideo false the peer refuses, and the call must stay voice with a message
        // saying so.
        peer.acceptVideo = false;
        call.tap("Switch between voice and video");
        call.waitFor("The other person kept voice. The call stays voice.");
    }

    @Test
    public void endingFromTheScreenTheNotificationOrDecliningReachesTheService() throws Exception {
        Screen call = placeCall("Voice call");
        String first = callId(call);
        peer.answer(first);
        until(call, () -> connected(call), "the call connecting");
        call.tap("End call");
        until(call, () -> call.activity.isFinishing(), "the call screen closing");
        // The service must show the first call as ended before the peer is closed and replaced for
        // the next case.
        until(call, () -> serviceStatus(first).equals("ended"), "the service ending the call");
        peer.close();

        // The ongoing-call notification's End action ends the next call.
        peer = new TestPeer(friend);
        Screen second = placeCall("Voice call");
        String id = callId(second);
        peer.answer(id);
        until(second, () -> connected(second), "the call connecting");
        // The ongoing notification's first action is Hang Up. Sending its intent must close the
        // call screen, and the keep-alive service is then destroyed as the system would.
        org.robolectric.android.controller.ServiceController<CallKeepAliveService> keepAlive = keepAlive(id);
        android.app.Notification ongoing = shadowOf(keepAlive.get()).getLastForegroundNotification();
        assertEquals("Hang Up", ongoing.actions[0].title.toString());
        ongoing.actions[0].actionIntent.send();
        until(second, () -> second.activity.isFinishing(), "the call screen closing from the notification");
        keepAlive.destroy();
        until(second, () -> serviceStatus(id).equals("ended"), "the service ending the call");
        peer.close();

        // A call the person declines from its notification.
        peer = new TestPeer(friend);
        // A new call is declined from its notification. The status check polls through the old
        // screen, and the notification tagged with the call id must be gone.
        String rung = peer.call(chat, "voice");
        ring(rung);
        Screen.action(app, "Decline", null);
        until(second, () -> serviceStatus(rung).equals("declined"), "the service recording the decline");
        assertTrue("its notification is gone", java.util.Arrays.stream(app.getSystemService(android.app.NotificationManager.class)
                .getActiveNotifications()).noneMatch(shown -> rung.equals(shown.getTag())));
    }

    /** Runs the keep-alive service the call screen started for this call, as the system would. */
    private org.robolectric.android.controller.ServiceController<CallKeepAliveService> keepAlive(String id) {
        Intent wanted = null;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (id.equals(started.getStringExtra("fnf_call_id"))) wanted = started;
        }
        assertNotNull("the call screen started its keep-alive service", wanted);
        return Robolectric.buildService(CallKeepAliveService.class, wanted).create().startCommand(0, 1);
    }

    /**
     * Any failure reads as the empty string, so until keeps polling instead of throwing.
     */
    private String serviceStatus(String id) {
        try {
            return serviceCall(id).getString("status");
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void callsShowInHistoryAndAsChatEvents() throws Exception {
        Screen call = placeCall("Video call");
        peer.answer(callId(call));
        until(call, () -> connected(call), "the call connecting");
        // The peer hangs up. The chat resumed behind the call must show the outgoing entry, and a
        // fresh home must list it in the history.
        peer.end();
        until(call, () -> call.activity.isFinishing(), "the call ending from the other side");
        // The chat, back in front, shows the call without being opened again.
        main.resume();
        new Screen(main.get()).waitFor("↗ Outgoing video");
        Screen home = new Screen(Robolectric.buildActivity(MainActivity.class).setup().get());
        home.waitFor("Outgoing · Video call");
        // The history row is found by its content description and opened. Tapping the chat's call
        // event then opens the call details.
        home.views().stream().filter(v -> String.valueOf(v.getContentDescription()).startsWith(friendPhone + ", Outgoing, Video call"))
                .findFirst().get().performClick();
        home.waitFor("Share from cloud");
        home.waitFor("↗ Outgoing video");
        home.tap(((android.widget.TextView) home.views().stream().filter(v -> v instanceof android.widget.TextView
                && ((android.widget.TextView) v).getText().toString().startsWith("↗ Outgoing video")).findFirst().get()).getText().toString());
        home.waitFor("Call details");
    }

    @Test
    public void aModeratedCallUploadsAudioAndSnapshotsAndSaysSo() throws Exception {
        // This phone is marked for moderation, so the call screen must show the recording notice
        // before the call is answered.
        TestService.stub("/stub/moderation", new JSONObject().put("phone", phone));
        Screen call = placeCall("Video call");
        call.waitFor("Recording for moderation · front-camera snapshots every 10s");
        assertTrue(call.shows("Recorded for moderation") || call.find("Recorded for moderation") != null);
        // The peer answers with its microphone muted, so the playback recording holds silence. The
        // 1.5 s sleep lets audio build up before hanging up.
        peer.muted = true;
        peer.answer(callId(call));
        until(call, () -> connected(call), "the call connecting");
        Thread.sleep(1500);
        call.tap("End call");
        String id = callId(call);
        until(call, () -> {
            try {
                List<String> evidence = new java.util.ArrayList<>();
                org.json.JSONArray items = serviceCall(id).getJSONArray("evidence");
                for (int i = 0; i < items.length(); i++) evidence.add(items.getJSONObject(i).getString("kind") + " " + items.getJSONObject(i).getString("mime"));
                return evidence.contains("microphone audio/ogg") && evidence.contains("playback audio/ogg") && evidence.contains("camera_frame image/jpeg");
            } catch (Exception e) {
                return false;
            }
        }, "the evidence arriving");
        // Adds up the bytes per evidence kind. For example, 1000 microphone bytes allow at most
        // 749 playback bytes, using integer division.
        java.util.Map<String, Integer> bytes = new java.util.HashMap<>();
        org.json.JSONArray items = serviceCall(id).getJSONArray("evidence");
        for (int i = 0; i < items.length(); i++) bytes.merge(items.getJSONObject(i).getString("kind"), items.getJSONObject(i).getInt("bytes"), Integer::sum);
        // Opus takes about half the bytes for silence that it takes for a voice.
        assertTrue("what plays is the other side's muted microphone, not a voice: " + bytes,
                bytes.get("playback") < bytes.get("microphone") * 3 / 4);
        until(call, () -> {
            try {
                List<String> events = strings(serviceCall(id).getJSONArray("telemetry"));
                return events.contains("session") && events.contains("ended");
            } catch (Exception e) {
                return false;
            }
        }, "the telemetry arriving");
    }

    /**
     * The platform flag is switched on through the stub and always restored in finally, because it
     * is shared service state.
     */
    @Test
    public void authenticatedSignallingIsVerifiedAndATamperedSignalEndsTheCall() throws Exception {
        TestService.stub("/stub/platform", new JSONObject().put("ratchet_e2ee_enabled", true));
        try {
            peer.identity();
            Screen call = placeCall("Voice call");
            String id = callId(call);
            peer.answer(id);
            until(call, () -> connected(call), "the call connecting");
            call.waitFor("Verified · end-to-end encrypted");
            // The callback changes the candidate's address in what is sent, so the signal arriving
            // through the service is a tampered one. The app must end the call and show a toast.
            JSONObject forged = peer.wire("ice", new JSONObject().put("candidate", "candidate:1 1 tcp 1 127.0.0.1 9 typ host")
                    .put("sdpMid", "0").put("sdpMLineIndex", 0), sent -> {
                try {
                    sent.put("candidate", "candidate:1 1 tcp 1 10.0.0.1 9 typ host");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            peer.api("/calls/" + id + "/signals", new JSONObject().put("type", "ice").put("payload", forged));
            until(call, () -> call.activity.isFinishing(), "the call ending");
            assertEquals("Call identity could not be verified", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        } finally {
            TestService.stub("/stub/platform", new JSONObject().put("ratchet_e2ee_enabled", false));
        }
    }

    @Test
    public void workCallModeIsChosenOnHomeButNotDuringACall() throws Exception {
        // The stub makes this phone a business member, so home offers work mode. The choice is
        // then read back from the service.
        TestService.stub("/stub/business", new JSONObject().put("phone", phone).put("name", "Acme"));
        Screen home = new Screen(Robolectric.buildActivity(MainActivity.class).setup().get());
        home.waitFor("Call mode");
        home.tap("Call mode");
        home.waitFor("Use work mode for Acme");
        home.tap("Use work mode for Acme");
        until(home, () -> "Work mode is on.".equals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())), "work mode saving");
        assertEquals("work", ApiClient.get(app).call("/account/call-context", "GET", null).getString("mode"));

        // During a call, with its keep-alive service running, Call mode is refused with a toast.
        // Ending the call and destroying the service then clears the state.
        Screen call = placeCall("Voice call");
        org.robolectric.android.controller.ServiceController<CallKeepAliveService> keepAlive = keepAlive(callId(call));
        Screen again = new Screen(Robolectric.buildActivity(MainActivity.class).setup().get());
        again.waitFor("Call mode");
        again.tap("Call mode");
        assertEquals("Finish the current call before switching modes.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        call.tap("End call");
        keepAlive.destroy();
    }
}
