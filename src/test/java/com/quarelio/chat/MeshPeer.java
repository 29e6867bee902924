/*
 * Simulates one other participant in a group call for tests. After join, a single scheduled thread
 * posts a heartbeat every 400 ms, and each reply both lists the participants and carries pending
 * signals. Each newly joined participant gets a WebRTC connection with one audio track; the side
 * whose user id sorts lower sends the offer, and the other side answers when that offer reaches
 * receive. Offers, answers and ICE candidates all leave through send, which runs on the same
 * thread and signs each payload with this device's EC key. Connection state changes fill
 * droppedAt, and each heartbeat checks it in restartDropped to start an ICE restart.
 */
package com.quarelio.chat;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

/**
 * Another member's phone in a group call test: their FNF keeps the room's heartbeat, connects to
 * each joined member on the engine stand-in, and signs its mesh signals as MeshCallActivity does;
 * the lower id offers, and restarts ICE after a drop.
 */
final class MeshPeer {
    /**
     * Read from the account JSON: token authenticates every api call, and userId sets the offer
     * order by plain string comparison.
     */
    final String token, userId, deviceId;
    private final PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
    /**
     * One thread runs both heartbeats and queued sends, so beat and the posting of signals never
     * overlap and only this thread touches the after cursor; shutdownNow stops both.
     */
    private final ScheduledExecutorService work = Executors.newSingleThreadScheduledExecutor();
    /**
     * Keyed by the other user's public id. An entry means a connection already exists, which is
     * what stops beat from connecting to the same person twice.
     */
    final Map<String, PeerConnection> peers = new ConcurrentHashMap<>();
    /**
     * Latest connection state for each other user as WebRTC reports it, kept for the test to read.
     */
    final Map<String, PeerConnection.PeerConnectionState> states = new ConcurrentHashMap<>();
    /**
     * Made fresh for each instance: the public half is uploaded as the device identity, and the
     * private half signs every outgoing signal.
     */
    private final KeyPair key;
    /**
     * Set by join; hold, leave and send build paths from it, so they need join first.
     */
    private String room;
    /**
     * Highest signal id seen so far, sent as after_id on each heartbeat and raised as signals are
     * read.
     */
    private long after;
    /**
     * Last heartbeat reply. It is written on the work thread and read by tests and by wire, and
     * volatile makes the newest object visible to them. It starts empty, so signals sent before
     * the first reply use the non-business version string.
     */
    volatile JSONObject lastRoom = new JSONObject();

    /**
     * Needs access_token, public_id and device_id in the account. Uploads the identity before any
     * other call so that peers can check signatures.
     */
    MeshPeer(JSONObject account) throws Exception {
        token = account.getString("access_token");
        userId = account.getString("public_id");
        deviceId = account.getString("device_id");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        key = generator.generateKeyPair();
        api("/encryption/identity", new JSONObject().put("identity", identity()));
    }

    /**
     * Prefixes every path with /api/v1 and sends this peer's token; failures come back as
     * exceptions.
     */
    JSONObject api(String path, JSONObject body) throws Exception {
        return TestService.stub("/api/v1" + path, body, token);
    }

    /**
     * The public key is the standard X.509 encoding from getEncoded, in plain Base64.
     */
    JSONObject identity() throws Exception {
        return new JSONObject().put("user_id", userId).put("device_id", deviceId)
                .put("public_key", Base64.getEncoder().encodeToString(key.getPublic().getEncoded()));
    }

    /** The push arrived and the person joined: heartbeats every 400 ms from now on. */
    void join(String roomId) {
        room = roomId;
        // A delay of 0 sends the first heartbeat at once. With a fixed delay, a slow reply pushes
        // the next beat back instead of overlapping it.
        work.scheduleWithFixedDelay(this::beat, 0, 400, TimeUnit.MILLISECONDS);
    }

    void hold(boolean on) throws Exception {
        api("/group-calls/" + room + "/hold", new JSONObject().put("on_hold", on));
    }

    void leave() throws Exception {
        // Heartbeats stop before the server hears of the leave, so no beat can connect again
        // afterwards; shutdownNow also drops sends still queued.
        work.shutdownNow();
        api("/group-calls/" + room + "/leave", new JSONObject());
        close();
    }

    void close() {
        // Stops the thread, then disposes every connection; the entries stay in peers and states.
        work.shutdownNow();
        for (PeerConnection pc : peers.values()) pc.dispose();
    }

    private void beat() {
        try {
            // Any exception, such as a reply without a participants or signals array, ends this
            // beat early, and the catch below swallows it.
            JSONObject state = api("/group-calls/" + room + "/heartbeat", new JSONObject().put("after_id", after));
            lastRoom = state;
            JSONArray people = state.getJSONArray("participants");
            for (int i = 0; i < people.length(); i++) {
                JSONObject person = people.getJSONObject(i);
                String other = person.getString("user_id");
                // Skips itself, anyone whose status is not joined (optString gives empty text when
                // it is missing) and anyone already connected.
                if (other.equals(userId) || !person.optString("status").equals("joined") || peers.containsKey(other)) continue;
                // Offer order, for example: with ids "a" and "b", "a".compareTo("b") is below 0,
                // so "a" offers and "b" waits to answer.
                connect(other, person.getJSONObject("identity").getString("device_id"), userId.compareTo(other) < 0);
            }
            // Participants are handled before signals, so an offer from someone who first appears
            // in this same reply already has a connection to land on.
            JSONArray signals = state.getJSONArray("signals");
            for (int i = 0; i < signals.length(); i++) {
                JSONObject signal = signals.getJSONObject(i);
                // The cursor moves before receive runs, so a signal whose handling throws still
                // counts as seen. Later signals in the batch are not added to the cursor.
                after = Math.max(after, signal.getLong("id"));
                receive(signal.getString("sender"), signal.getString("signal_type"), signal.getJSONObject("payload"));
            }
            // Runs only when neither loop above threw.
            restartDropped();
        } catch (Exception e) {
            // the next heartbeat tries again
        }
    }

    /**
     * The other user's device id, recorded at connect and written by wire into the signed text and
     * recipient_device.
     */
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    /**
     * Time a connection first went DISCONNECTED. putIfAbsent keeps that first time across repeated
     * events, and CONNECTED clears it.
     */
    private final Map<String, Long> droppedAt = new ConcurrentHashMap<>();

    private void connect(String other, String device, boolean offer) {
        devices.put(other, device);
        // No ICE servers are configured, and the observer methods that do nothing are there
        // because the interface requires them.
        PeerConnection pc = factory.createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()), new PeerConnection.Observer() {
            public void onSignalingChange(PeerConnection.SignalingState s) {}
            public void onIceConnectionChange(PeerConnection.IceConnectionState s) {}
            public void onConnectionChange(PeerConnection.PeerConnectionState s) {
                // Called on a WebRTC thread, which is why states and droppedAt are concurrent
                // maps.
                states.put(other, s);
                if (s == PeerConnection.PeerConnectionState.DISCONNECTED) droppedAt.putIfAbsent(other, System.currentTimeMillis());
                if (s == PeerConnection.PeerConnectionState.CONNECTED) droppedAt.remove(other);
            }
            public void onIceConnectionReceivingChange(boolean b) {}
            public void onIceGatheringChange(PeerConnection.IceGatheringState s) {}
            public void onIceCandidate(IceCandidate c) {
                try {
                    // Each local candidate is sent as soon as it is gathered. receive rebuilds an
                    // IceCandidate from these three keys.
                    send(other, "ice", new JSONObject().put("candidate", c.sdp).put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex));
                } catch (Exception ignored) {
                    // the peer never connects, which the test sees
                }
            }
            public void onIceCandidatesRemoved(IceCandidate[] c) {}
            public void onAddStream(MediaStream s) {}
            public void onRemoveStream(MediaStream s) {}
            public void onDataChannel(DataChannel d) {}
            public void onRenegotiationNeeded() {}
        });
        // Each connection gets its own audio source and track, all under one stream id.
        pc.addTrack(factory.createAudioTrack("mesh-audio", factory.createAudioSource(new MediaConstraints())), Collections.singletonList("fnf-group"));
        // Stored before offering, because offer looks the connection up in peers.
        peers.put(other, pc);
        // Only the lower-id side offers here; the other connection waits for the offer to arrive
        // through receive.
        if (offer) offer(other, new MediaConstraints());
    }

    private void offer(String other, MediaConstraints constraints) {
        PeerConnection pc = peers.get(other);
        pc.createOffer(new TestPeer.Sdp() {
            // The offer is sent only after setLocalDescription succeeds, so what is signalled
            // matches the local state.
            @Override public void onCreateSuccess(SessionDescription offer) {
                pc.setLocalDescription(new TestPeer.Sdp() {
                    @Override public void onSetSuccess() { send(other, "offer", TestPeer.sdp(offer)); }
                }, offer);
            }
        }, constraints);
    }

    /** As the lower id, an ICE restart 8 s after a drop. */
    private void restartDropped() {
        for (Map.Entry<String, Long> drop : droppedAt.entrySet()) {
            // Worked example: a drop at 1000 ms restarts on the first beat at 9001 ms or later,
            // since 8001 > 8000. The higher-id side never restarts and waits for the new offer.
            if (userId.compareTo(drop.getKey()) < 0 && System.currentTimeMillis() - drop.getValue() > 8000) {
                // Resetting the time means a restart that does not reconnect is tried again about
                // every 8 s, not on every 400 ms beat.
                droppedAt.put(drop.getKey(), System.currentTimeMillis());
                MediaConstraints restart = new MediaConstraints();
                // IceRestart set to true makes createOffer produce new ICE credentials, so both
                // sides gather again.
                restart.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
                offer(drop.getKey(), restart);
            }
        }
    }

    /** Signed over the same text MeshCallActivity verifies. */
    void send(String other, String type, JSONObject data) {
        // Posting moves onto the work thread, so sends from WebRTC callback threads line up with
        // heartbeats. After shutdown, execute throws RejectedExecutionException to the caller.
        work.execute(() -> {
            try {
                api("/group-calls/" + room + "/signals", new JSONObject().put("type", type).put("recipient", other)
                        .put("payload", wire(other, type, data, identity())));
            } catch (Exception ignored) {
                // the peer never connects, which the test sees
            }
        });
    }

    /**
     * The signed text joins these fields with "|": a fixed tag and URL, the room, the recipient
     * user and device, the type, a random nonce, the sender identity as RatchetStore renders it,
     * and a hash of the canonical encoding of data. The verifier rebuilds the same string, so the
     * order and separators must not change.
     */
    JSONObject wire(String other, String type, JSONObject data, JSONObject identity) throws Exception {
        // A fresh nonce for each signal makes every signature different, even for identical data.
        String nonce = UUID.randomUUID().toString();
        String text = "FNF-MESH-SIGNAL-V1|https://calls.example|" + room + "|" + other + "|" + devices.get(other) + "|" + type + "|"
                + nonce + "|" + RatchetStore.identity(identity) + "|" + RatchetStore.hash(MeshSignalCanonical.encode(data));
        // ECDSA over SHA-256, using the private key whose public half was uploaded in the
        // constructor.
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(key.getPrivate());
        signer.update(text.getBytes(StandardCharsets.UTF_8));
        // The nonce and recipient device go out in clear beside the signature so the receiver can
        // rebuild the signed text. The version string follows the last heartbeat's security_mode.
        return new JSONObject().put("identity", identity).put("signature", Base64.getEncoder().encodeToString(signer.sign()))
                .put("version", lastRoom.optString("security_mode").equals("business") ? "fnf-business-mesh-v1" : "fnf-mesh-v1").put("nonce", nonce).put("recipient_device", devices.get(other)).put("data", data);
    }

    private void receive(String from, String type, JSONObject payload) throws Exception {
        PeerConnection pc = peers.get(from);
        // Signals from users with no connection are dropped.
        if (pc == null) return;
        JSONObject data = payload.getJSONObject("data");
        if (type.equals("ice")) {
            // A missing sdpMid becomes empty text; sdpMLineIndex and candidate are required and
            // throw if they are absent.
            pc.addIceCandidate(new IceCandidate(data.optString("sdpMid"), data.getInt("sdpMLineIndex"), data.getString("candidate")));
            return;
        }
        // Any other type goes to TestPeer.apply; the callback given here sends an answer back to
        // the sender.
        TestPeer.apply(pc, data, answer -> send(from, "answer", TestPeer.sdp(answer)));
    }
}
