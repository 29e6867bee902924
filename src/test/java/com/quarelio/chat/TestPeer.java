/*
 * Plays the other participant in a call test from the service side. It uses that account's token
 * for every request through TestService.stub under /api/v1, and runs a WebRTC connection whose
 * offers, answers and ICE candidates travel through the call's signals endpoint. start() reads the
 * call's security settings, builds the connection with one audio track and starts polling. call()
 * additionally opens the mode data channel and posts an offer, while answer() waits for the offer
 * to arrive through polling. Polling, outgoing signals and the mode controller's work all run on
 * one single-thread executor, so they never overlap. The package-visible fields are written from
 * that executor and from WebRTC callback threads, hence volatile fields and a copy-on-write list.
 */
package com.quarelio.chat;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * The other person's phone in a call test: their FNF client talks to the service with their token
 * and runs the call on the same engine stand-in. It answers or places a call, relays signals,
 * signs them when the call is end-to-end authenticated, and answers a switch to video with the
 * app's own CallModeController.
 */
final class TestPeer implements PeerConnection.Observer {
    /**
     * Read from an account object with access_token, public_id and device_id keys, the shape
     * TestService.signUpElsewhere returns.
     */
    final String token, userId, deviceId;
    /** Their phone's microphone and speaker. */
    private final PeerConnectionFactory factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(org.webrtc.audio.JavaAudioDeviceModule.builder(null).createAudioDeviceModule()).createPeerConnectionFactory();
    /**
     * Read only once, in start(), to enable or disable the microphone; changing it after start has
     * no effect on that call.
     */
    volatile boolean muted;
    /**
     * Runs the 300 ms polling, every posted signal, controller actions and the 30-second timeouts;
     * close() shuts it down.
     */
    private final ScheduledExecutorService work = Executors.newSingleThreadScheduledExecutor();
    /**
     * Collects controller status texts and failure notes from posting, polling and ICE handling.
     */
    final List<String> statuses = new CopyOnWriteArrayList<>();
    /**
     * Updated by onConnectionChange; the mode controller's connected() compares it with CONNECTED.
     */
    volatile PeerConnection.PeerConnectionState state = PeerConnection.PeerConnectionState.NEW;
    /**
     * The data object of the latest signals response, set before its signals are parsed.
     */
    volatile JSONObject lastPoll = new JSONObject();
    /**
     * acceptVideo picks which of prompt's two actions runs; video follows enable() and disable().
     */
    volatile boolean acceptVideo = true, video;
    private PeerConnection pc;
    private VideoTrack camera;
    private CallModeController modes;
    private String callId;
    /**
     * Highest signal id seen so far, sent as after_id so each poll asks only for newer signals;
     * starts at 0.
     */
    private long after;
    /**
     * The call's crypto object from the security endpoint; null means signals go out unsigned.
     */
    private JSONObject crypto;
    /**
     * Set only by identity(); an authenticated call needs identity() first, or wire() fails on the
     * null key.
     */
    private KeyPair key;

    TestPeer(JSONObject account) throws Exception {
        token = account.getString("access_token");
        userId = account.getString("public_id");
        deviceId = account.getString("device_id");
    }

    /**
     * Sends a POST with the JSON body when one is given and a GET otherwise, and returns the
     * response's data object.
     */
    JSONObject api(String path, JSONObject body) throws Exception {
        return TestService.stub("/api/v1" + path, body, token);
    }

    /** Registers a real signing key as this phone's identity, for authenticated calls. */
    void identity() throws Exception {
        // A 256-bit EC key pair, whose public key is registered X.509-encoded in Base64 together
        // with this user and device.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        key = generator.generateKeyPair();
        api("/encryption/identity", new JSONObject().put("identity", identityJson()));
    }

    /**
     * The same object is registered here and embedded in every signed signal.
     */
    private JSONObject identityJson() throws Exception {
        return new JSONObject().put("user_id", userId).put("device_id", deviceId)
                .put("public_key", Base64.getEncoder().encodeToString(key.getPublic().getEncoded()));
    }

    /**
     * Base observer: each create or set failure becomes an AssertionError on the callback thread,
     * and subclasses override only the success step they chain from.
     */
    static class Sdp implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription description) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String error) { throw new AssertionError(error); }
        @Override public void onSetFailure(String error) { throw new AssertionError(error); }
    }

    private void start(String id) throws Exception {
        callId = id;
        // Security is fetched first so crypto is known before any signal is posted or polled.
        JSONObject security = api("/calls/" + id + "/security", null);
        crypto = security.optJSONObject("crypto");
        // Passing this as observer routes connection state, local candidates and incoming data
        // channels back to this peer.
        pc = factory.createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()), this);
        org.webrtc.AudioTrack microphone = factory.createAudioTrack("peer-audio", factory.createAudioSource(new MediaConstraints()));
        microphone.setEnabled(!muted);
        pc.addTrack(microphone, Collections.singletonList("peer"));
        // The camera track is not added here; only enable() puts it on a negotiated video
        // transceiver.
        camera = factory.createVideoTrack("peer-video", new VideoSource());
        // With a fixed delay, each poll starts 300 ms after the previous one ends, and polling
        // begins at once.
        work.scheduleWithFixedDelay(this::poll, 0, 300, TimeUnit.MILLISECONDS);
    }

    /** Answers the call the app placed: the push reached this phone and the person picked up. */
    void answer(String id) throws Exception {
        // The app's offer arrives by polling and receive() answers it; the app's data channel
        // reaches onDataChannel, which binds this side as callee.
        start(id);
    }

    /** Calls the app's user in this chat; returns the push their phone got. */
    String call(String conversation, String kind) throws Exception {
        // Creates the call and returns its public_id.
        JSONObject created = api("/calls", new JSONObject().put("conversation_id", conversation).put("kind", kind));
        start(created.getString("public_id"));
        // The data channel is created before the offer so the offer includes it.
        bindModes(pc.createDataChannel("fnf-mode-v1", new DataChannel.Init()), true);
        pc.createOffer(new Sdp() {
            @Override public void onCreateSuccess(SessionDescription offer) {
                pc.setLocalDescription(new Sdp() {
                    // The offer is posted only once the local description is set.
                    @Override public void onSetSuccess() { post("offer", sdp(offer)); }
                }, offer);
            }
        }, new MediaConstraints());
        return created.getString("public_id");
    }

    static JSONObject sdp(SessionDescription description) {
        try {
            // Produces {type, sdp} with the canonical type name such as "offer"; the checked JSON
            // exception is rethrown unchecked so callbacks can call it.
            return new JSONObject().put("type", description.type.canonicalForm()).put("sdp", description.description);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends a signal as this phone's FNF does: signed when the call is authenticated. */
    void post(String type, JSONObject payload) {
        // Returns at once; a failed request is only recorded in statuses, never thrown.
        work.execute(() -> {
            try {
                api("/calls/" + callId + "/signals", new JSONObject().put("type", type).put("payload", wire(type, payload, null)));
            } catch (Exception e) {
                statuses.add("signal failed: " + e);
            }
        });
    }

    /** The wire form; a tamper changes the payload after it is signed. */
    JSONObject wire(String type, JSONObject payload, Consumer<JSONObject> tamper) throws Exception {
        // Without crypto the payload object itself is sent.
        if (crypto == null) return payload;
        String nonce = UUID.randomUUID().toString();
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(key.getPrivate());
        // The signed text joins the version tag, canonical crypto, type, a fresh UUID nonce and
        // canonical payload with bars; for an offer with nonce n it reads
        // "FNF-CALL-SIGNAL-V1|<crypto>|offer|n|<payload>".
        signer.update(("FNF-CALL-SIGNAL-V1|" + RatchetStore.canonical(crypto) + "|" + type + "|" + nonce + "|"
                + RatchetStore.canonical(payload)).getBytes(StandardCharsets.UTF_8));
        // A copy is sent, so a tamper alters only the transmitted payload after the signature
        // covers the original.
        JSONObject sent = new JSONObject(payload.toString());
        if (tamper != null) tamper.accept(sent);
        return new JSONObject().put("identity", identityJson()).put("nonce", nonce)
                .put("signature", Base64.getEncoder().encodeToString(signer.sign())).put("payload", sent);
    }

    private void poll() {
        try {
            JSONObject result = api("/calls/" + callId + "/signals?after_id=" + after, null);
            lastPoll = result;
            JSONArray signals = result.getJSONArray("signals");
            for (int i = 0; i < signals.length(); i++) {
                JSONObject signal = signals.getJSONObject(i);
                // The id is taken before receive(), so a signal whose handling throws is not
                // fetched again.
                after = Math.max(after, signal.getLong("id"));
                JSONObject payload = signal.getJSONObject("payload");
                // A signed signal, recognised by its nonce, is reduced to its inner payload before
                // use.
                if (payload.has("nonce")) payload = payload.getJSONObject("payload");
                receive(signal.getString("signal_type"), payload);
            }
        } catch (Exception e) {
            // Catching here keeps the fixed-delay schedule alive, since an escaping exception
            // would cancel further polls.
            statuses.add("poll failed: " + e.getMessage());
        }
    }

    private void receive(String type, JSONObject payload) throws Exception {
        if (type.equals("ice")) {
            // A missing sdpMid becomes an empty string, while sdpMLineIndex and candidate are
            // required.
            pc.addIceCandidate(new IceCandidate(payload.optString("sdpMid"), payload.getInt("sdpMLineIndex"), payload.getString("candidate")));
            return;
        }
        // Every non-ice signal is treated as a session description; an offer gets an answer posted
        // back.
        apply(pc, payload, answer -> post("answer", sdp(answer)));
    }

    /** Sets the other side's description; an offer is answered, and the answer handed on once set. */
    static void apply(PeerConnection pc, JSONObject data, Consumer<SessionDescription> answered) throws Exception {
        // fromCanonicalForm rejects an unknown type before anything is set. Chain for an offer:
        // set remote, create answer, set it locally, then hand it to answered; an answer stops
        // after being set as remote.
        SessionDescription description = new SessionDescription(SessionDescription.Type.fromCanonicalForm(data.getString("type")), data.getString("sdp"));
        pc.setRemoteDescription(new Sdp() {
            @Override public void onSetSuccess() {
                if (description.type != SessionDescription.Type.OFFER) return;
                pc.createAnswer(new Sdp() {
                    @Override public void onCreateSuccess(SessionDescription answer) {
                        pc.setLocalDescription(new Sdp() {
                            @Override public void onSetSuccess() { answered.accept(answer); }
                        }, answer);
                    }
                }, new MediaConstraints());
            }
        }, description);
    }

    void hold(boolean on) throws Exception {
        // Needs callId, so only after call() or answer().
        api("/calls/" + callId + "/hold", new JSONObject().put("on_hold", on));
    }

    void end() throws Exception {
        // If this request throws, close() is skipped.
        api("/calls/" + callId, new JSONObject().put("status", "ended"));
        close();
    }

    void close() {
        // shutdownNow cancels polling and any queued posts and timeouts; pc is null when the call
        // was never started.
        work.shutdownNow();
        if (pc != null) pc.dispose();
    }

    /** This phone's side of a switch between voice and video. */
    private void bindModes(DataChannel channel, boolean caller) {
        // Camera permission and consent are granted immediately, the latter after POSTing
        // video-consent, whose failure goes to modes.failure.
        modes = new CallModeController(new CallModeController.Host() {
            public boolean alive() { return true; }
            public boolean caller() { return caller; }
            public boolean video() { return video; }
            public boolean connected() { return state == PeerConnection.PeerConnectionState.CONNECTED; }
            public void execute(Runnable action) { work.execute(action); }
            public void cameraPermission(Runnable granted) { granted.run(); }
            public void consent(Runnable granted) {
                try {
                    api("/calls/" + callId + "/video-consent", new JSONObject());
                    granted.run();
                } catch (Exception e) {
                    // modes is assigned by the time consent runs, since the controller exists
                    // before it can ask.
                    modes.failure(e);
                }
            }
            public void prompt(Runnable accepted, Runnable rejected) { work.execute(acceptVideo ? accepted : rejected); }
            public void timeout(Runnable action) { work.schedule(action, 30, TimeUnit.SECONDS); }
            public void disable() {
                video = false;
                for (RtpTransceiver t : pc.getTransceivers()) {
                    if (t.getMediaType() == org.webrtc.MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
                        // The track is detached without the sender taking ownership, so the camera
                        // track stays usable for a later enable().
                        t.getSender().setTrack(null, false);
                        t.setDirection(RtpTransceiver.RtpTransceiverDirection.INACTIVE);
                    }
                }
            }
            public void enable() {
                video = true;
                for (RtpTransceiver t : pc.getTransceivers()) {
                    // Only transceivers with a mid, that is already negotiated, get the camera;
                    // video is set true even when none match.
                    if (t.getMid() != null && t.getMediaType() == org.webrtc.MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
                        t.getSender().setTrack(camera, false);
                        t.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV);
                    }
                }
            }
            public void offer() {}
            public void status(String text) { statuses.add(text); }
        });
        modes.bind(channel);
    }

    @Override public void onSignalingChange(PeerConnection.SignalingState s) {}
    @Override public void onIceConnectionChange(PeerConnection.IceConnectionState s) {}
    @Override public void onConnectionChange(PeerConnection.PeerConnectionState s) { state = s; }
    @Override public void onIceConnectionReceivingChange(boolean receiving) {}
    @Override public void onIceGatheringChange(PeerConnection.IceGatheringState s) {}
    @Override public void onIceCandidate(IceCandidate c) {
        try {
            // Sends the fields that receive() reads on the other side.
            post("ice", new JSONObject().put("candidate", c.sdp).put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex));
        } catch (Exception e) {
            statuses.add("ice failed");
        }
    }
    @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
    @Override public void onAddStream(MediaStream stream) {}
    @Override public void onRemoveStream(MediaStream stream) {}
    /**
     * A channel opened by the other side makes this peer the non-caller.
     */
    @Override public void onDataChannel(DataChannel channel) { bindModes(channel, false); }
    @Override public void onRenegotiationNeeded() {}
}
