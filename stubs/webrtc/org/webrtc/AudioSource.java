/* Stand-in for the WebRTC engine (org.webrtc), whose native core cannot load on this JVM: see PeerConnection. */
package org.webrtc;

/** The microphone as a source; the audio device module produces the samples. */
public class AudioSource {
    public void dispose() {}
}
