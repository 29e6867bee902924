/* Stand-in for the WebRTC engine (org.webrtc), whose native core cannot load on this JVM: see PeerConnection. */
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        public static class Builder {
            Builder(Context context) {}

            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }

        public static Builder builder(Context context) { return new Builder(context); }
    }

    public static class Builder {
        private JavaAudioDeviceModule audioDevice;

        public Builder setAudioDeviceModule(JavaAudioDeviceModule module) { audioDevice = module; return this; }
        /**
         * Encoder and decoder factories are ignored here, whereas org.webrtc keeps them to choose
         * the video codecs a connection can use.
         */
        public Builder setVideoEncoderFactory(VideoEncoderFactory factory) { return this; }
        public Builder setVideoDecoderFactory(VideoDecoderFactory factory) { return this; }
        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(audioDevice); }
    }

    final JavaAudioDeviceModule audioDevice;
    private int tracks;

    PeerConnectionFactory(JavaAudioDeviceModule audioDevice) { this.audioDevice = audioDevice; }

    /**
     * Does nothing in this stub, while org.webrtc uses this call to load and initialize its native
     * library before any factory is built.
     */
    public static void initialize(InitializationOptions options) {}

    public static Builder builder() { return new Builder(); }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        try {
            return new PeerConnection(this, observer);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }
    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }
    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        VideoTrack track = new VideoTrack(id);
        source.tracks.add(track);
        return track;
    }

    synchronized String nextId(String kind) { return kind + "-" + (++tracks); }

    public void dispose() {}
}
