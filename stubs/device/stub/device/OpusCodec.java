/*
 * Encodes one Opus packet per input buffer with Concentus: each call reads at most 960 samples per
 * channel of little-endian 16-bit PCM, pads a short buffer with zeros and drops the rest, at any
 * configured sample rate.
 */
package stub.device;

import android.media.MediaFormat;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stand-in for the phone's Opus encoder behind MediaCodec, which Robolectric lacks: registered
 * with ShadowMediaCodec, it encodes each 20 ms frame of 16-bit PCM with Concentus, a pure Java
 * Opus encoder, at the bit rate the app configures.
 */
public final class OpusCodec implements ShadowMediaCodec.CodecConfig.Codec {
    private final ThreadLocal<OpusEncoder> encoder = new ThreadLocal<>();
    private final ThreadLocal<Integer> channels = new ThreadLocal<>();

    public static void install() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_OPUS, new ShadowMediaCodec.CodecConfig(1920, 4000, new OpusCodec()));
    }

    @Override
    public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
        try {
            int count = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            OpusEncoder opus = new OpusEncoder(format.getInteger(MediaFormat.KEY_SAMPLE_RATE), count, OpusApplication.OPUS_APPLICATION_VOIP);
            if (format.containsKey(MediaFormat.KEY_BIT_RATE)) opus.setBitrate(format.getInteger(MediaFormat.KEY_BIT_RATE));
            encoder.set(opus);
            channels.set(count);
        } catch (Exception e) {
            throw new IllegalStateException("Opus encoder could not start", e);
        }
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        if (!in.hasRemaining() || encoder.get() == null) return;
        int count = channels.get();
        short[] frame = new short[960 * count];
        ByteBuffer samples = in.slice().order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frame.length && samples.remaining() >= 2; i++) frame[i] = samples.getShort();
        in.position(in.limit());
        byte[] packet = new byte[out.remaining()];
        try {
            int size = encoder.get().encode(frame, 0, 960, packet, 0, packet.length);
            out.put(packet, 0, size);
        } catch (Exception e) {
            throw new IllegalStateException("Opus encoding failed", e);
        }
    }
}
