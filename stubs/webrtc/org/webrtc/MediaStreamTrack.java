/* Stand-in for the WebRTC engine (org.webrtc), whose native core cannot load on this JVM: see PeerConnection. */
package org.webrtc;

/** A local or remote track; a disabled track sends and shows nothing. */
public abstract class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";

    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    public enum State { LIVE, ENDED }

    private final String id;
    private volatile boolean enabled = true;
    volatile boolean disposed;

    MediaStreamTrack(String id) { this.id = id; }

    public String id() { return id; }
    public abstract String kind();
    /**
     * A disposed track reads as disabled; WebRTC throws instead.
     */
    public boolean enabled() { return enabled && !disposed; }
    public boolean setEnabled(boolean enable) { enabled = enable; return true; }
    public State state() { return disposed ? State.ENDED : State.LIVE; }
    public void dispose() { disposed = true; }
}
