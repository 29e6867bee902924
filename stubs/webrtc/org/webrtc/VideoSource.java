/* Stand-in for the WebRTC engine (org.webrtc), whose native core cannot load on this JVM: see PeerConnection. */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Takes a capturer's frames and hands them to the tracks made from it. */
public class VideoSource {
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private final CapturerObserver observer = new CapturerObserver() {
        @Override public void onCapturerStarted(boolean success) {}
        @Override public void onCapturerStopped() {}
        @Override public void onFrameCaptured(VideoFrame frame) {
            for (VideoTrack track : tracks) track.deliver(frame);
        }
    };

    public CapturerObserver getCapturerObserver() { return observer; }
    public void dispose() { tracks.clear(); }
}
