/* Stand-in for the WebRTC engine (org.webrtc), whose native core cannot load on this JVM: see PeerConnection. */
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);
    void onCapturerStopped();
    void onFrameCaptured(VideoFrame frame);
}
