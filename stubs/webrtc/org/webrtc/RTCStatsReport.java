/* Stand-in for the WebRTC engine (org.webrtc), whose native core cannot load on this JVM: see PeerConnection. */
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
    private final long timestampUs;
    private final Map<String, RTCStats> stats;

    RTCStatsReport(long timestampUs, Map<String, RTCStats> stats) {
        this.timestampUs = timestampUs;
        this.stats = stats;
    }

    public long getTimestampUs() { return timestampUs; }
    public Map<String, RTCStats> getStatsMap() { return stats; }
}
