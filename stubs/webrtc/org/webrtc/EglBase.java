/* Stand-in for the WebRTC engine (org.webrtc), whose native core cannot load on this JVM: see PeerConnection. */
package org.webrtc;

/** No GPU here: the shared context is a token that renderers and factories pass around. */
public interface EglBase {
    interface Context {}

    static EglBase create() {
        Context context = new Context() {};
        return new EglBase() {
            @Override public Context getEglBaseContext() { return context; }
            // Frees nothing here; WebRTC's frees the EGL context.
            @Override public void release() {}
        };
    }

    Context getEglBaseContext();

    void release();
}
