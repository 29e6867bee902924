/* Stand-in for the WebRTC engine (org.webrtc), whose native core cannot load on this JVM: see PeerConnection. */
package org.webrtc;

import java.util.Collections;

/** One m-line: what this side sends and what it receives of one kind of media. */
public class RtpTransceiver {
    public enum RtpTransceiverDirection {
        SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE;

        boolean sends() { return this == SEND_RECV || this == SEND_ONLY; }
        boolean receives() { return this == SEND_RECV || this == RECV_ONLY; }

        static RtpTransceiverDirection of(boolean send, boolean receive) {
            return send ? (receive ? SEND_RECV : SEND_ONLY) : (receive ? RECV_ONLY : INACTIVE);
        }

        String sdp() { return name().toLowerCase(java.util.Locale.US).replace("_", ""); }

        static RtpTransceiverDirection fromSdp(String value) {
            for (RtpTransceiverDirection d : values()) if (d.sdp().equals(value)) return d;
            return INACTIVE;
        }
    }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;

        public RtpTransceiverInit(RtpTransceiverDirection direction) { this.direction = direction; }
    }

    final MediaStreamTrack.MediaType type;
    final RtpSender sender;
    final RtpReceiver receiver;
    volatile RtpTransceiverDirection direction;
    /** What the last negotiation agreed on, from this side. */
    volatile RtpTransceiverDirection current;
    volatile String mid;
    boolean remoteSending;

    RtpTransceiver(MediaStreamTrack.MediaType type, MediaStreamTrack track, RtpTransceiverDirection direction, String receiverId) {
        this.type = type;
        this.direction = direction;
        sender = new RtpSender(track, Collections.emptyList());
        receiver = new RtpReceiver(type == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
                ? new AudioTrack(receiverId) : new VideoTrack(receiverId));
    }

    String kind() { return type == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? "audio" : "video"; }

    public String getMid() { return mid; }
    public MediaStreamTrack.MediaType getMediaType() { return type; }
    public RtpSender getSender() { return sender; }
    public RtpReceiver getReceiver() { return receiver; }
    public RtpTransceiverDirection getDirection() { return direction; }
    public RtpTransceiverDirection getCurrentDirection() { return current; }
    /**
     * Accepts any direction and returns true, without the check org.webrtc makes that refuses a
     * change on a stopped transceiver.
     */
    public boolean setDirection(RtpTransceiverDirection direction) { this.direction = direction; return true; }
}
