/* Stand-in for the WebRTC engine (org.webrtc), whose native core cannot load on this JVM: see PeerConnection. */
package org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {}

    /**
     * Starts no thread and makes no texture, unlike WebRTC's helper.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {}
}
