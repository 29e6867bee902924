/* Stand-in for the WebRTC engine (org.webrtc), whose native core cannot load on this JVM: see PeerConnection. */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hands each frame to its sinks while enabled, and keeps the latest for the transport. */
public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    volatile VideoFrame latest;

    VideoTrack(String id) { super(id); }

    @Override public String kind() { return VIDEO_TRACK_KIND; }
    /**
     * A null sink is ignored here; real WebRTC throws.
     */
    public void addSink(VideoSink sink) { if (sink != null && !sinks.contains(sink)) sinks.add(sink); }
    public void removeSink(VideoSink sink) { sinks.remove(sink); }

    void deliver(VideoFrame frame) {
        latest = frame;
        if (!enabled()) return;
        for (VideoSink sink : sinks) sink.onFrame(frame);
    }

    @Override public void dispose() {
        sinks.clear();
        super.dispose();
    }
}
