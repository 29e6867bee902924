/* Stand-in for the WebRTC engine (org.webrtc), whose native core cannot load on this JVM: see PeerConnection. */
package org.webrtc;

/** Only ever reported for a relay server, which the loopback transport never uses. */
public final class IceCandidateErrorEvent {
    public final String address = "";
    public final int port = 0;
    public final String url = "";
    public final int errorCode = 0;
    public final String errorText = "";
}
