/*
 * Encodes 16-bit mono PCM at 48 kHz into an Ogg Opus byte array using the platform MediaCodec
 * encoder and MediaMuxer, with a temporary file in the cache directory in between. encode feeds
 * the samples in 20 ms chunks followed by trailing silence. It drains encoder output into the
 * muxer once the output format arrives, then reads the finished file back into memory. Any failure
 * sets a shared static flag, so every later encode call throws at once. selfTest runs only in
 * debug builds and only once; on a background thread it encodes a tone and a noisy 5-second signal
 * and writes the outputs and a size and timing report to the cache directory.
 */
package com.quarelio.chat;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

final class OpusSegmentEncoder {
    /**
     * Makes selfTest run at most once per process, even when several threads call it.
     */
    private static final AtomicBoolean checked = new AtomicBoolean();
    /**
     * Set by any exception in encode and never cleared, so after one failure encode always throws
     * before touching the codec.
     */
    private static volatile boolean unavailable;

    /**
     * Expects pcm as 16-bit mono samples at 48 kHz. Returns the complete Ogg file, which must be
     * between 100 bytes and 256 KiB.
     */
    static byte[] encode(Context context, byte[] pcm) throws Exception {
        if (unavailable) throw new IOException("Opus encoder unavailable");
        // The finally block deletes this file whether encoding succeeds or fails.
        var output = File.createTempFile("fnf-opus-", ".ogg", context.getCacheDir());
        MediaCodec codec = null; MediaMuxer muxer = null;
        boolean muxing = false, inputDone = false, outputDone = false;
        // The catch sets unavailable and rethrows. The finally block stops the muxer only if it
        // was started, releases the muxer and codec while ignoring cleanup errors, and removes the
        // temp file.
        try {
            var format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, 48000, 1);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 32000);
            format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
            // 1920 bytes is 960 samples of 2 bytes each, which is 20 ms at 48 kHz.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1920);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG);
            // offset counts the input bytes queued so far. preSkip starts at 960 samples and may
            // be raised from the encoder's header.
            int track = -1, offset = 0, preSkip = 960;
            var info = new MediaCodec.BufferInfo();
            // Six-second wall-clock limit for the whole feed-and-drain loop; when it is exceeded,
            // encode throws and the encoder is marked unavailable.
            long deadline = SystemClock.elapsedRealtime() + 6_000;
            while (!outputDone) {
                if (SystemClock.elapsedRealtime() > deadline) throw new IOException("Opus encoding timed out");
                if (!inputDone) {
                    int slot = codec.dequeueInputBuffer(10_000);
                    if (slot >= 0) {
                        var input = codec.getInputBuffer(slot); if (input == null) throw new IOException("Encoder input missing");
                        // trailing silence lets the encoder flush its delay
                        input.clear(); int total = preSkip * 2 + pcm.length;
                        int size = Math.min(1920, Math.min(input.remaining(), total - offset));
                        // Trims an odd byte so each chunk holds whole samples.
                        size -= size % 2;
                        // Timestamp in microseconds from the sample index; offset 1920 gives 960
                        // samples, which is 20000 µs.
                        long pts = offset / 2 * 1_000_000L / 48_000;
                        if (size > 0) {
                            // Number of the chunk's bytes taken from pcm. It is 0 once offset
                            // passes pcm.length, and the rest of the chunk is zero-filled.
                            int source = Math.max(0, Math.min(size, pcm.length - offset));
                            if (source > 0) input.put(pcm, offset, source);
                            for (int i = source; i < size; i++) input.put((byte) 0); offset += size;
                            // Once every padded byte is queued, size becomes 0 and an empty
                            // end-of-stream buffer is queued instead.
                            codec.queueInputBuffer(slot, 0, size, pts, 0);
                        } else { codec.queueInputBuffer(slot, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true; }
                    }
                }
                // Output is polled on every pass, even while input is still pending, so draining
                // runs alongside feeding.
                int index = codec.dequeueOutputBuffer(info, 10_000);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The muxer is started after the first format change, and a track cannot be
                    // added afterwards.
                    if (muxing) throw new IOException("Encoder format changed twice");
                    var result = codec.getOutputFormat(); var head = result.getByteBuffer("csd-0");
                    if (head != null && head.remaining() >= 19) {
                        // pre-skip from the OpusHead header, rounded up to whole 960-sample frames
                        var reader = head.duplicate().order(ByteOrder.LITTLE_ENDIAN);
                        // Reads a little-endian uint16 at byte 10 of OpusHead, relative to the
                        // buffer position. The duplicate leaves csd-0 untouched for addTrack.
                        int value = Short.toUnsignedInt(reader.getShort(reader.position() + 10));
                        // 5760 samples is 120 ms at 48 kHz.
                        if (value > 5760) throw new IOException("Invalid Opus encoder delay");
                        // Example: 312 becomes (312+959)/960 = 1 frame, so 960; 1000 becomes 2
                        // frames, so 1920.
                        preSkip = Math.max(960, ((value + 959) / 960) * 960);
                    }
                    // addTrack must come before start, and track identifies the stream for
                    // writeSampleData.
                    track = muxer.addTrack(result); muxer.start(); muxing = true;
                } else if (index >= 0) {
                    var data = codec.getOutputBuffer(index);
                    // Codec-config buffers are skipped because the header already arrived in the
                    // output format. Empty buffers are skipped too.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        // Data that comes before the muxer has started cannot be written.
                        if (!muxing || data == null) throw new IOException("Encoder output missing");
                        data.position(info.offset); data.limit(info.offset + info.size); muxer.writeSampleData(track, data, info);
                    }
                    // The end-of-stream flag can arrive on a buffer that also holds data; that
                    // data is written before the loop ends.
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    codec.releaseOutputBuffer(index, false);
                }
            }
            // stop finalizes the file so its length is meaningful. Clearing muxing and muxer stops
            // the finally block from stopping or releasing the muxer a second time.
            muxer.stop(); muxing = false; muxer.release(); muxer = null;
            if (output.length() < 100 || output.length() > 256 * 1024) throw new IOException("Invalid Opus segment size");
            // Copies the whole file into memory before finally deletes it.
            try (var input = new FileInputStream(output); var memory = new ByteArrayOutputStream()) {
                var buffer = new byte[8192]; int count;
                while ((count = input.read(buffer)) != -1) memory.write(buffer, 0, count);
                return memory.toByteArray();
            }
        } catch (Exception error) { unavailable = true; throw error; }
        finally { if (muxer != null) { if (muxing) try { muxer.stop(); } catch (Exception ignored) {} try { muxer.release(); } catch (Exception ignored) {} } if (codec != null) { try { codec.stop(); } catch (Exception ignored) {} codec.release(); } output.delete(); }
    }

    /**
     * Returns at once in release builds and on every call after the first. The work runs on a
     * named thread.
     */
    static void selfTest(Context context) {
        if (!BuildConfig.DEBUG || !checked.compareAndSet(false, true)) return;
        new Thread(() -> {
            // Any failure, including an encode failure that also sets unavailable, is logged only
            // by exception class name.
            try {
                // One second of a 440 Hz sine with peak 6000, written low byte first.
                var pcm = new byte[48_000 * 2];
                for (int i = 0; i < 48_000; i++) { int value = (int) (Math.sin(i * 2 * Math.PI * 440 / 48_000.0) * 6_000); pcm[i * 2] = (byte) value; pcm[i * 2 + 1] = (byte) (value >>> 8); }
                var encoded = encode(context, pcm);
                try (var output = new FileOutputStream(new File(context.getCacheDir(), "fnf-opus-selftest.ogg"))) { output.write(encoded); }
                Log.i("FNFRecording", "Synthetic 1-second Opus self-test passed: " + encoded.length + " bytes");
                // Five seconds, which is 240000 samples: a sine whose pitch wobbles around 180 Hz
                // plus uniform noise from -3500 to 3500. The fixed seed makes every run identical,
                // and peaks stay near 9500, within 16-bit range.
                var speech = new byte[48_000 * 2 * 5];
                var noise = new Random(42);
                for (int i = 0; i < 240_000; i++) {
                    double cadence = i * 2 * Math.PI * (Math.sin(i / 48_000.0) * 20 + 180) / 48_000.0;
                    int sample = (int) (Math.sin(cadence) * 6_000 + noise.nextInt(7_001) - 3_500.0);
                    speech[i * 2] = (byte) sample; speech[i * 2 + 1] = (byte) (sample >>> 8);
                }
                // The gzip size of the same PCM serves as the baseline for comparison.
                var gzip = new ByteArrayOutputStream(); try (var zip = new GZIPOutputStream(gzip)) { zip.write(speech); }
                // elapsed covers codec setup and the file read-back as well as the encoding
                // itself.
                long start = SystemClock.elapsedRealtime(); var opus = encode(context, speech); long elapsed = SystemClock.elapsedRealtime() - start;
                try (var output = new FileOutputStream(new File(context.getCacheDir(), "fnf-opus-benchmark.ogg"))) { output.write(opus); }
                var report = new JSONObject(); report.put("frames", 240_000); report.put("pcm_bytes", speech.length); report.put("gzip_bytes", gzip.size()); report.put("opus_bytes", opus.length); report.put("encode_ms", elapsed);
                try (var output = new FileOutputStream(new File(context.getCacheDir(), "fnf-opus-benchmark.json"))) { output.write(report.toString().getBytes(StandardCharsets.UTF_8)); }
                Log.i("FNFRecording", "Synthetic 5-second benchmark: gzip=" + gzip.size() + " Opus=" + opus.length + " encode_ms=" + elapsed);
            } catch (Exception error) { Log.w("FNFRecording", "Opus self-test failed: " + error.getClass().getSimpleName()); }
        }, "FNFOpusSelfTest").start();
    }
}
