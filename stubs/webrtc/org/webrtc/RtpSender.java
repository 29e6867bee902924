/* Stand-in for the WebRTC engine (org.webrtc), whose native core cannot load on this JVM: see PeerConnection. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpSender {
    volatile MediaStreamTrack track;
    List<String> streams = new ArrayList<>();
    private RtpParameters parameters = new RtpParameters();

    RtpSender(MediaStreamTrack track, List<String> streams) {
        this.track = track;
        this.streams = new ArrayList<>(streams);
        parameters.encodings.add(new RtpParameters.Encoding());
    }

    public MediaStreamTrack track() { return track; }
    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) { this.track = track; return true; }
    public void setStreams(List<String> streamIds) { streams = new ArrayList<>(streamIds); }
    /**
     * Returns the held object itself, where org.webrtc hands back a fresh copy on each call.
     */
    public RtpParameters getParameters() { return parameters; }
    public boolean setParameters(RtpParameters parameters) { this.parameters = parameters; return true; }
}
