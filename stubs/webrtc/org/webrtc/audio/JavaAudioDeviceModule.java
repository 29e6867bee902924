/* Stand-in for the WebRTC engine (org.webrtc), whose native core cannot load on this JVM: see PeerConnection. */
package org.webrtc.audio;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The microphone and the speaker. While a call is connected it hands 10 ms of 16-bit PCM to each
 * callback every 10 ms: what the microphone hears (a steady 440 Hz voice) and what plays (660 Hz).
 */
public class JavaAudioDeviceModule {
    public interface SamplesReadyCallback {
        void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
    }

    public static class AudioSamples {
        private final int audioFormat, channelCount, sampleRate;
        private final byte[] data;

        public AudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data) {
            this.audioFormat = audioFormat;
            this.channelCount = channelCount;
            this.sampleRate = sampleRate;
            this.data = data;
        }

        public int getAudioFormat() { return audioFormat; }
        public int getChannelCount() { return channelCount; }
        public int getSampleRate() { return sampleRate; }
        public byte[] getData() { return data; }
    }

    public static class Builder {
        private int sampleRate = 48000;
        private SamplesReadyCallback record, playback;

        Builder(Context context) {}

        public Builder setSampleRate(int rate) { sampleRate = rate; return this; }
        public Builder setUseStereoInput(boolean stereo) { return this; }
        public Builder setUseStereoOutput(boolean stereo) { return this; }
        public Builder setSamplesReadyCallback(SamplesReadyCallback callback) { record = callback; return this; }
        public Builder setPlaybackSamplesReadyCallback(SamplesReadyCallback callback) { playback = callback; return this; }
        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(sampleRate, record, playback); }
    }

    private final int sampleRate;
    private final SamplesReadyCallback record, playback;
    private ScheduledExecutorService clock;
    private int users;
    private long position;

    private JavaAudioDeviceModule(int sampleRate, SamplesReadyCallback record, SamplesReadyCallback playback) {
        this.sampleRate = sampleRate;
        this.record = record;
        this.playback = playback;
    }

    public static Builder builder(Context context) { return new Builder(context); }

    /** A connected call starts the device; it stops when the last one ends. */
    public synchronized void start() {
        if (users++ > 0) return;
        clock = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "audio-device"); t.setDaemon(true); return t; });
        clock.scheduleAtFixedRate(this::tick, 10, 10, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (users == 0 || --users > 0) return;
        clock.shutdownNow();
        clock = null;
    }

    private void tick() {
        long at = position;
        position += sampleRate / 100;
        if (record != null) record.onWebRtcAudioRecordSamplesReady(new AudioSamples(2, 1, sampleRate, tone(at, 440)));
        if (playback != null) playback.onWebRtcAudioRecordSamplesReady(new AudioSamples(2, 1, sampleRate, tone(at, 660)));
    }

    private byte[] tone(long from, int hertz) {
        byte[] pcm = new byte[sampleRate / 100 * 2];
        for (int i = 0; i < pcm.length / 2; i++) {
            int sample = (int) (Math.sin(2 * Math.PI * hertz * (from + i) / sampleRate) * 3000);
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    public synchronized void release() {
        if (clock != null) clock.shutdownNow();
        clock = null;
        users = 0;
    }
}
