package com.quarelio.chat;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;
import org.webrtc.DataChannel;

/**
 * Switching a 1:1 call between voice and video, agreed over the "fnf-mode-v1" data channel with
 * JSON messages: request, accept, reject and voice. Voice to video needs the other person's yes:
 * they are prompted, and each side that says yes gets the camera permission, records consent with
 * the service, then turns video on; "accept" tells the other side that this side's camera is on.
 * Only the caller sends the new offer, once both cameras are on. No answer within the timeout
 * rejects. Video to voice needs no consent: both sides turn video off.
 */
final class CallModeController {
    /**
     * The call screen's side. Taps and received messages are handed to execute instead of running
     * on the data channel's thread.
     */
    interface Host {
        boolean alive();
        boolean caller();
        boolean video();
        boolean connected();
        void execute(Runnable action);
        void cameraPermission(Runnable granted);
        void consent(Runnable granted);
        void prompt(Runnable accepted, Runnable rejected);
        void timeout(Runnable action);
        void disable() throws Exception;
        void enable() throws Exception;
        void offer();
        void status(String text);
    }

    private final Host host;
    private DataChannel channel;
    /** The id of the switch to video being agreed, or "" when none is. */
    volatile String pending = "";
    private boolean cameraOn, peerCameraOn;

    CallModeController(Host host) {
        this.host = host;
    }

    void bind(DataChannel dataChannel) {
        // Other data channels of the call are ignored; only this label carries mode messages.
        if (!dataChannel.label().equals("fnf-mode-v1")) return;
        channel = dataChannel;
        channel.registerObserver(new DataChannel.Observer() {
            @Override public void onBufferedAmountChange(long previous) {}
            @Override public void onStateChange() {}
            @Override public void onMessage(DataChannel.Buffer buffer) {
                // The bytes are copied out here, inside the callback, before the work moves to
                // execute.
                byte[] bytes = new byte[buffer.data.remaining()];
                buffer.data.get(bytes);
                host.execute(() -> receive(new String(bytes, StandardCharsets.UTF_8)));
            }
        });
    }

    private void send(String type, String id) {
        try {
            // A "voice" message carries "" as its id.
            JSONObject message = ApiClient.object("type", type, "id", id);
            if (channel != null) {
                channel.send(new DataChannel.Buffer(ByteBuffer.wrap(message.toString().getBytes(StandardCharsets.UTF_8)), false));
            }
        } catch (Exception ignored) {
            // a message that cannot be sent leaves the other side to time out
        }
    }

    /** The person tapped the switch. */
    void request() {
        host.execute(() -> {
            if (!host.alive()) return;
            // A switch needs the open channel, or nothing could reach the other side.
            if (!host.connected() || channel == null || channel.state() != DataChannel.State.OPEN) {
                host.status("You can switch once the call is connected.");
            } else if (!pending.isEmpty()) {
                host.status("Waiting for the other person to answer…");
            } else if (host.video()) {
                send("voice", "");
                toVoice();
            } else {
                // A fresh id per request, so answers to an earlier request no longer match pending
                // and are dropped.
                String id = UUID.randomUUID().toString();
                pending = id;
                cameraOn = false;
                peerCameraOn = false;
                send("request", id);
                host.status("Asking to switch to video…");
                // The timeout rejects only while this same request is still pending.
                host.timeout(() -> { if (id.equals(pending)) reject(id); });
            }
        });
    }

    /**
     * Only the caller sends the new offer for the changed media.
     */
    private void toVoice() {
        try {
            host.disable();
            if (host.caller()) host.offer();
            host.status("Switched to voice.");
        } catch (Exception e) {
            failure(e);
        }
    }

    private void receive(String text) {
        // Messages that arrive after the call is over are dropped.
        if (!host.alive()) return;
        JSONObject message;
        try {
            message = new JSONObject(text);
        } catch (Exception malformed) {
            return;
        }
        String id = message.optString("id");
        switch (message.optString("type")) {
            case "voice":
                if (host.video()) toVoice();
                break;
            case "request":
                // Busy with another switch, or already on video: answer reject at once, without
                // prompting.
                if (!pending.isEmpty() || host.video()) { send("reject", id); break; }
                pending = id;
                cameraOn = false;
                peerCameraOn = false;
                // The rejected callback goes through execute like every other state change.
                host.prompt(() -> turnCameraOn(id), () -> host.execute(() -> reject(id)));
                // Once this side's camera is on, the timeout no longer rejects.
                host.timeout(() -> { if (id.equals(pending) && !cameraOn) reject(id); });
                break;
            case "accept":
                // Answers for a switch that is no longer pending are dropped.
                if (!id.equals(pending)) break;
                peerCameraOn = true;
                // On the side that asked, the other side's accept is the cue to turn its own
                // camera on.
                if (cameraOn) finishSwitch();
                else turnCameraOn(id);
                break;
            case "reject":
                if (!id.equals(pending)) break;
                pending = "";
                host.status("The other person kept voice. The call stays voice.");
                break;
            default:
                break;
        }
    }

    /** Camera permission, then consent with the service, then video on; "accept" tells the other side. */
    private void turnCameraOn(String id) {
        host.cameraPermission(() -> host.consent(() -> {
            // Permission and consent can answer after the switch was rejected, timed out or the
            // call ended; then nothing happens.
            if (!id.equals(pending) || !host.alive()) return;
            try {
                host.enable();
            } catch (Exception e) {
                failure(e);
                return;
            }
            // Set only after enable succeeded, so reject turns the camera off only when it really
            // was turned on.
            cameraOn = true;
            send("accept", id);
            if (peerCameraOn) finishSwitch();
            else host.status("Waiting for the other camera…");
        }));
    }

    private void finishSwitch() {
        // Cleared before the offer, so a new request may start right away.
        pending = "";
        if (host.caller()) host.offer();
        host.status("Video is on.");
    }

    /** Declines the switch in progress, if it is still this one. */
    void reject(String id) {
        // Null, "" or an id that is no longer pending does nothing, so a late timeout or a second
        // reject is harmless.
        if (id == null || id.isEmpty() || !id.equals(pending)) return;
        pending = "";
        send("reject", id);
        if (cameraOn) {
            try {
                host.disable();
            } catch (Exception ignored) {
                // the camera was already off
            }
        }
        host.status("Video was not switched on. The call stays voice.");
    }

    /** Consent or the camera failed: the switch is off, and the person is told why. */
    void failure(Exception error) {
        // Read before reject, which clears it.
        String id = pending;
        reject(id);
        host.status(UiMessages.message(error));
    }

    void close() {
        // With pending cleared, later permission, consent and timeout callbacks all do nothing.
        pending = "";
        if (channel != null) channel.unregisterObserver();
    }
}
