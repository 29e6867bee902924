/* Stand-in for the WebRTC engine (org.webrtc), whose native core cannot load on this JVM: see PeerConnection. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
    public static class Encoding {
        public boolean active = true;
        public Integer maxBitrateBps;
        public Integer maxFramerate;
    }

    public final List<Encoding> encodings = new ArrayList<>();
}
