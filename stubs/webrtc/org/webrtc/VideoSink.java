/* Stand-in for the WebRTC engine (org.webrtc), whose native core cannot load on this JVM: see PeerConnection. */
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
