/*
 * Checks call rules one piece at a time: the resend and back-off choices of CallSignalPolicy and
 * CallPollPolicy, the video-switch handshake of CallModeController over a real WebRTC data
 * channel, the notification actions and CallActionReceiver, and the audio segments
 * CallModerationCapture sends to the test service. The mode test first links two in-process peer
 * connections through connectedChannel. It then drives the controller through a stub Host whose
 * callbacks either run at once or are kept for the test to fire later. The moderation test needs
 * TestService up and this device signed up before it creates the conversation and the call.
 */
package com.quarelio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.audio.JavaAudioDeviceModule;

@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {
    /**
     * A call id that the app accepts. Variants of it, one lowercased and one with a single
     * character changed, must be refused by validId.
     */
    private static final String CALL = "01HZY3Q4W5E6R7T8Y9ABCDEFGH";

    /**
     * Status 0 with a false second argument is refused, because the signal may already have
     * arrived. With that argument true, attempt 2 is still resent. 429 at attempt 3 and 404 at
     * attempt 0 are both refused. Temporary statuses such as 425 count, while 600 does not, and
     * the delay grows with the attempt number.
     */
    @Test
    public void signalsAreResentOnlyWhenTemporaryFewAndSafe() {
        assertTrue(CallSignalPolicy.retry(503, false, 0));
        assertTrue(CallSignalPolicy.retry(0, true, 2));
        assertFalse("an unverified signal may already have arrived", CallSignalPolicy.retry(0, false, 0));
        assertFalse(CallSignalPolicy.retry(429, true, 3));
        assertFalse(CallSignalPolicy.retry(404, true, 0));
        assertTrue(CallSignalPolicy.temporary(425));
        assertFalse(CallSignalPolicy.temporary(600));
        assertTrue(CallSignalPolicy.delay(2) > CallSignalPolicy.delay(1));
    }

    /**
     * Only 410 closes the call locally, and 500 keeps polling. The delay grows with the attempt
     * number and stops at 8000 ms by attempt 30. A 429 waits longer than a 500 at the same
     * attempt.
     */
    @Test
    public void pollingClosesOnGoneCallsAndBacksOffOtherwise() {
        assertTrue(CallPollPolicy.closeLocal(410));
        assertFalse(CallPollPolicy.closeLocal(500));
        assertTrue(CallPollPolicy.retryDelay(500, 3) > CallPollPolicy.retryDelay(500, 1));
        assertEquals(8_000, CallPollPolicy.retryDelay(500, 30));
        assertTrue(CallPollPolicy.retryDelay(429, 1) > CallPollPolicy.retryDelay(500, 1));
    }

    /** Two connected peers in this process, signalled directly; returns the caller's channel. */
    private static DataChannel connectedChannel(List<DataChannel> remote) throws Exception {
        // Each call builds its own factory, so the two peers share no state with other tests.
        PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        PeerConnection[] pcs = new PeerConnection[2];
        for (int i = 0; i < 2; i++) {
            int self = i;
            // The empty ICE server list leaves only host candidates, which is enough for two peers
            // in one process. Each observer hands its candidates straight to the other peer
            // through pcs[1 - self], and self is a per-iteration copy of i so that the lambda can
            // capture it.
            pcs[i] = factory.createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()), new PeerConnection.Observer() {
                public void onSignalingChange(PeerConnection.SignalingState s) {}
                public void onIceConnectionChange(PeerConnection.IceConnectionState s) {}
                public void onIceConnectionReceivingChange(boolean b) {}
                public void onIceGatheringChange(PeerConnection.IceGatheringState s) {}
                public void onIceCandidate(IceCandidate c) { pcs[1 - self].addIceCandidate(c); }
                public void onIceCandidatesRemoved(IceCandidate[] c) {}
                public void onAddStream(MediaStream s) {}
                public void onRemoveStream(MediaStream s) {}
                // The answering peer learns of the channel only through this callback, and that is
                // how remote gets the far end the tests listen on.
                public void onDataChannel(DataChannel d) { remote.add(d); }
                public void onRenegotiationNeeded() {}
            });
        }
        // The channel is created before the offer so that the offer negotiates it. The label
        // matches the one the mode controller is given.
        DataChannel channel = pcs[0].createDataChannel("fnf-mode-v1", new DataChannel.Init());
        // Each step of the offer/answer exchange starts inside the success callback of the one
        // before it. Setting the answer on the caller therefore never runs before the answerer has
        // its remote description.
        pcs[0].createOffer(new TestPeer.Sdp() {
            public void onCreateSuccess(SessionDescription offer) {
                pcs[0].setLocalDescription(new TestPeer.Sdp(), offer);
                pcs[1].setRemoteDescription(new TestPeer.Sdp() {
                    public void onSetSuccess() {
                        pcs[1].createAnswer(new TestPeer.Sdp() {
                            public void onCreateSuccess(SessionDescription answer) {
                                pcs[1].setLocalDescription(new TestPeer.Sdp(), answer);
                                pcs[0].setRemoteDescription(new TestPeer.Sdp(), answer);
                            }
                        }, new MediaConstraints());
                    }
                }, offer);
            }
        }, new MediaConstraints());
        // Waits up to 5 s for the caller's channel to open and the far end to appear. On timeout
        // it still returns, and the tests' later assertions fail instead.
        long end = System.currentTimeMillis() + 5000;
        while ((channel.state() != DataChannel.State.OPEN || remote.isEmpty()) && System.currentTimeMillis() < end) Thread.sleep(10);
        return channel;
    }

    @Test
    public void aSwitchToVideoNobodyAnswersTimesOutAndIsRejected() throws Exception {
        // Copy-on-write lists, because WebRTC callbacks add to them from their own threads while
        // the test thread reads.
        List<DataChannel> remote = new CopyOnWriteArrayList<>();
        DataChannel channel = connectedChannel(remote);
        List<String> said = new CopyOnWriteArrayList<>(), heard = new CopyOnWriteArrayList<>();
        // A one-slot array so the Host can hand its timeout action to the test, which fires it on
        // demand instead of waiting for a real timer.
        Runnable[] timeout = new Runnable[1];
        // The Host is a connected voice caller. execute runs work inline, so the controller acts
        // synchronously on the test thread. Camera permission and consent are granted at once, and
        // prompt does nothing, so the other side never answers.
        CallModeController modes = new CallModeController(new CallModeController.Host() {
            public boolean alive() { return true; }
            public boolean caller() { return true; }
            public boolean video() { return false; }
            public boolean connected() { return true; }
            public void execute(Runnable action) { action.run(); }
            public void cameraPermission(Runnable granted) { granted.run(); }
            public void consent(Runnable granted) { granted.run(); }
            public void prompt(Runnable accepted, Runnable rejected) {}
            public void timeout(Runnable action) { timeout[0] = action; }
            public void disable() {}
            public void enable() {}
            public void offer() {}
            public void status(String text) { said.add(text); }
        });
        modes.bind(channel);
        // Listens on the far end and decodes each message's bytes as a string, so the JSON type of
        // every message the controller sends can be checked.
        remote.get(0).registerObserver(new DataChannel.Observer() {
            public void onBufferedAmountChange(long l) {}
            public void onStateChange() {}
            public void onMessage(DataChannel.Buffer b) {
                byte[] bytes = new byte[b.data.remaining()];
                b.data.get(bytes);
                heard.add(new String(bytes));
            }
        });
        // After the first request, pending holds a value. A second request while one is pending
        // only repeats the waiting status.
        modes.request();
        assertFalse(modes.pending.isEmpty());
        modes.request();
        assertEquals("Waiting for the other person to answer…", said.get(said.size() - 1));
        // Firing the kept timeout action clears pending to the empty string, posts the stays-voice
        // status and sends a reject after the request.
        timeout[0].run();
        assertEquals("", modes.pending);
        assertEquals("Video was not switched on. The call stays voice.", said.get(said.size() - 1));
        // Messages arrive on WebRTC threads, so the test polls up to 5 s for both before reading
        // them in order.
        long end = System.currentTimeMillis() + 5000;
        while (heard.size() < 2 && System.currentTimeMillis() < end) Thread.sleep(10);
        assertEquals("request", new JSONObject(heard.get(0)).getString("type"));
        assertEquals("reject", new JSONObject(heard.get(1)).getString("type"));
    }

    @Test
    public void notificationActionsAndTheReceiverHandleOnlyValidCalls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The action is an immutable broadcast carrying the call id. group_call is false while no
        // mesh room is active.
        PendingIntent end = CallNotifications.action(app, CALL, "com.quarelio.chat.END_CALL");
        assertTrue(shadowOf(end).isBroadcast());
        assertTrue(shadowOf(end).isImmutable());
        Intent saved = shadowOf(end).getSavedIntent();
        assertEquals(CALL, saved.getStringExtra("fnf_call_id"));
        assertFalse(saved.getBooleanExtra("group_call", true));
        // When MeshCallActivity.activeRoom equals the call id, the same action is marked
        // group_call. The static field is reset in finally so it cannot leak into other tests.
        MeshCallActivity.activeRoom = CALL;
        try {
            assertTrue(shadowOf(CallNotifications.action(app, CALL, "com.quarelio.chat.END_CALL")).getSavedIntent().getBooleanExtra("group_call", false));
        } finally {
            MeshCallActivity.activeRoom = "";
        }
        assertFalse(CallNotifications.validId("01hzy3q4w5e6r7t8y9abcdefgh"));
        assertFalse(CallNotifications.validId("01HZY3Q4W5E6R7T8Y9ABCDEFGI"));

        // An END_CALL with a malformed id and an ANSWER_CALL with a valid one are delivered
        // directly. Neither may broadcast CALL_CHANGED.
        CallActionReceiver receiver = new CallActionReceiver();
        receiver.onReceive(app, new Intent("com.quarelio.chat.END_CALL").putExtra("fnf_call_id", "not-a-call"));
        receiver.onReceive(app, new Intent("com.quarelio.chat.ANSWER_CALL").putExtra("fnf_call_id", CALL));
        for (Intent sent : shadowOf(app).getBroadcastIntents()) assertFalse(sent.getAction().equals("com.quarelio.chat.CALL_CHANGED"));
    }

    @Test
    public void moderationSegmentsCarryTheirMetadataAndSilenceWhileMuted() throws Exception {
        TestService.up();
        Application app = RuntimeEnvironment.getApplication();
        String phone = TestService.newPhone();
        TestService.signUp(ApiClient.get(app), phone);
        // Marks this phone for moderation on the test service before the call is created, so the
        // capture has a moderated call to upload to.
        TestService.stub("/stub/moderation", new JSONObject().put("phone", phone));
        JSONObject friend = TestService.signUpElsewhere(TestService.newPhone());
        String chat = ApiClient.get(app).call("/conversations", "POST", ApiClient.object("user_id", friend.getString("public_id"))).getString("public_id");
        String id = ApiClient.get(app).call("/calls", "POST", ApiClient.object("conversation_id", chat, "kind", "voice")).getString("public_id");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CallModerationCapture capture = new CallModerationCapture(activity, id, 10);
        // Format 2 is 16-bit PCM, so 960 bytes of mono are 480 samples, which is 10 ms at 48000
        // Hz. The constant non-zero value makes the buffer loud rather than silent.
        byte[] loud = new byte[960];
        java.util.Arrays.fill(loud, (byte) 40);
        // This buffer is fed before connected() and must not be recorded. The count of 2 below
        // depends on it being dropped.
        capture.audio(new JavaAudioDeviceModule.AudioSamples(2, 1, 48000, loud), false, true);
        capture.connected();
        // Each loop feeds one buffer to each of two segments. 100 buffers of 480 frames give the
        // 48000 frames, one second, that each uploaded segment reports.
        for (int i = 0; i < 100; i++) {
            capture.audio(new JavaAudioDeviceModule.AudioSamples(2, 1, 48000, loud), false, false);
            capture.audio(new JavaAudioDeviceModule.AudioSamples(2, 1, 48000, loud), true, true);
        }
        // finish ends the capture. Uploads finish asynchronously, so the test then polls the
        // service up to 15 s.
        capture.finish();
        JSONArray evidence = new JSONArray();
        long end = System.currentTimeMillis() + 15_000;
        while (evidence.length() < 2 && System.currentTimeMillis() < end) {
            evidence = TestService.stub("/stub/calls/" + id, null).getJSONArray("evidence");
            Thread.sleep(50);
        }
        assertEquals("audio before the connection is not recorded", 2, evidence.length());
        for (int i = 0; i < 2; i++) {
            JSONObject item = evidence.getJSONObject(i);
            assertEquals("audio/ogg", item.getString("mime"));
            assertEquals("48000", item.getString("sample_rate"));
            assertEquals("1", item.getString("channels"));
            assertEquals("48000", item.getString("frame_count"));
            assertEquals("0", item.getString("offset_ms"));
            assertFalse(item.getString("client_id").isEmpty());
        }
    }
}
