/* Stand-in for the WebRTC engine (org.webrtc), whose native core cannot load on this JVM: see PeerConnection. */
package org.webrtc.audio;

import android.content.Context;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The microphone and the speaker. While a call is connected, every 10 ms it hands 10 ms of 16-bit
 * PCM to each callback: what the microphone hears (a steady 440 Hz voice), which each connected
 * peer connection also sends, and what plays: the audio that arrived from the far sides, mixed,
 * or silence when none did.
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

        /**
         * The context is ignored; the real builder uses it to reach the system audio services.
         */
        Builder(Context context) {}

        public Builder setSampleRate(int rate) { sampleRate = rate; return this; }
        /**
         * Stereo settings are ignored here, so samples are always mono; the real builder honours
         * them.
         */
        public Builder setUseStereoInput(boolean stereo) { return this; }
        public Builder setUseStereoOutput(boolean stereo) { return this; }
        public Builder setSamplesReadyCallback(SamplesReadyCallback callback) { record = callback; return this; }
        public Builder setPlaybackSamplesReadyCallback(SamplesReadyCallback callback) { playback = callback; return this; }
        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(sampleRate, record, playback); }
    }

    private final int sampleRate;
    private final SamplesReadyCallback record, playback;
    private final Map<Object, Consumer<byte[]>> senders = new ConcurrentHashMap<>();
    private final Map<Object, Queue<byte[]>> arrived = new ConcurrentHashMap<>();
    private ScheduledExecutorService clock;
    private long position;

    private JavaAudioDeviceModule(int sampleRate, SamplesReadyCallback record, SamplesReadyCallback playback) {
        this.sampleRate = sampleRate;
        this.record = record;
        this.playback = playback;
    }

    public static Builder builder(Context context) { return new Builder(context); }

    /** A connected call starts the device and sends what it records; it stops when the last one ends. */
    public synchronized void start(Object connection, Consumer<byte[]> sender) {
        senders.put(connection, sender);
        if (clock != null) return;
        clock = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "audio-device"); t.setDaemon(true); return t; });
        clock.scheduleAtFixedRate(this::tick, 10, 10, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop(Object connection) {
        senders.remove(connection);
        arrived.remove(connection);
        if (senders.isEmpty() && clock != null) {
            clock.shutdownNow();
            clock = null;
        }
    }

    /** Audio that arrived over a connection, played in turn; a short backlog, as a jitter buffer keeps. */
    public void play(Object connection, byte[] pcm) {
        Queue<byte[]> queue = arrived.computeIfAbsent(connection, key -> new ConcurrentLinkedQueue<>());
        queue.add(pcm);
        while (queue.size() > 20) queue.poll();
    }

    private void tick() {
        long at = position;
        position += sampleRate / 100;
        // A generated 440 Hz tone replaces the microphone input the real module records.
        byte[] recorded = tone(at, 440);
        if (record != null) record.onWebRtcAudioRecordSamplesReady(new AudioSamples(2, 1, sampleRate, recorded));
        for (Consumer<byte[]> sender : senders.values()) sender.accept(recorded);
        int[] mix = new int[recorded.length / 2];
        for (Queue<byte[]> queue : arrived.values()) {
            byte[] pcm = queue.poll();
            for (int i = 0; pcm != null && i < Math.min(mix.length, pcm.length / 2); i++) mix[i] += (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
        }
        byte[] out = new byte[recorded.length];
        for (int i = 0; i < mix.length; i++) {
            int sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mix[i]));
            out[2 * i] = (byte) sample;
            out[2 * i + 1] = (byte) (sample >> 8);
        }
        if (playback != null) playback.onWebRtcAudioRecordSamplesReady(new AudioSamples(2, 1, sampleRate, out));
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
        senders.clear();
        arrived.clear();
    }
}
