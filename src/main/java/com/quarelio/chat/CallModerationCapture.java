/*
 * Audio callbacks feed two Segment buffers, one per track, and each buffer cuts itself into an
 * upload once ten seconds of 16-bit PCM have built up. Video frames are throttled, converted from
 * I420 to ARGB pixels on the calling thread, and compressed to JPEG on the upload thread. All
 * uploads go through one single-thread executor, so they leave in the order they were queued.
 * Offsets are milliseconds since connected(), and nothing is captured before it or after finish().
 */
package com.quarelio.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Evidence for a call recorded for moderation. From connected(), the microphone (silence while it
 * is not live) and what plays are cut into 10-second segments, encoded as Ogg Opus and uploaded;
 * while the camera is on, one frame every frameSeconds goes up as a JPEG. finish() sends the rest.
 */
final class CallModerationCapture implements VideoSink {
    private static final int SEGMENT_SECONDS = 10;
    private final Context context;
    private final ApiClient api;
    private final String callId;
    private final long frameMillis;
    /**
     * One worker keeps uploads in order; finish() shuts it down once the last segments are queued.
     */
    private final ExecutorService uploads = Executors.newSingleThreadExecutor();
    private final Segment microphone = new Segment("microphone"), playback = new Segment("playback");
    /**
     * Volatile so a change on one thread is seen by the others; camera starts true, so frames are
     * taken until cameraEnabled(false) says otherwise.
     */
    private volatile boolean running, finished, camera = true;
    /**
     * lastFrame 0 means no frame has been sent yet, which lets the first one through.
     */
    private volatile long connectedAt, lastFrame;

    /** One track's PCM since its segment began. */
    private final class Segment {
        final String kind;
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        long startedMs;
        int sampleRate = 48000, channels = 1;

        Segment(String kind) {
            this.kind = kind;
        }

        synchronized void add(byte[] data, int rate, int channelCount) {
            // The offset is taken when the first bytes of a segment arrive, so each segment's
            // offset_ms marks its own start.
            if (pcm.size() == 0) startedMs = SystemClock.elapsedRealtime() - connectedAt;
            sampleRate = rate;
            channels = channelCount;
            pcm.write(data, 0, data.length);
            // Two bytes per sample: at 48000 Hz mono the cut comes at 48000 × 1 × 2 × 10 = 960,000
            // bytes.
            if (pcm.size() >= rate * channelCount * 2 * SEGMENT_SECONDS) cut();
        }

        synchronized void cut() {
            if (pcm.size() == 0) return;
            // The bytes, offset, rate and channel count are copied under the lock, so the upload
            // sees fixed values while new audio goes into the fresh buffer.
            byte[] data = pcm.toByteArray();
            pcm = new ByteArrayOutputStream();
            long offset = startedMs;
            int rate = sampleRate, count = channels;
            upload(() -> {
                // frame_count is samples per channel: 960,000 bytes / 2 / 1 = 480,000.
                JSONObject metadata = ApiClient.object("client_id", UUID.randomUUID().toString(), "kind", kind,
                        "offset_ms", offset, "sample_rate", rate, "channels", count, "frame_count", data.length / 2 / count,
                        "mime", "audio/ogg");
                api.uploadEvidence(callId, OpusSegmentEncoder.encode(context, data), metadata);
            });
        }
    }

    interface Upload {
        void run() throws Exception;
    }

    CallModerationCapture(Activity activity, String callId, int frameSeconds) {
        context = activity.getApplicationContext();
        api = ApiClient.get(activity);
        this.callId = callId;
        // A zero or negative interval becomes one second: frameSeconds 0 gives 1000 ms.
        frameMillis = Math.max(1, frameSeconds) * 1000L;
    }

    private void upload(Upload work) {
        try {
            // Failures are only logged, by exception class; the segment or frame is not tried
            // again.
            uploads.execute(() -> {
                try {
                    work.run();
                } catch (Exception e) {
                    Log.w("FNFRecording", "evidence_upload_failed=" + e.getClass().getSimpleName());
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException ignored) {
            // finished
        }
    }

    void connected() {
        // Only the first call counts, and none after finish(), so the offset origin never moves.
        if (running || finished) return;
        connectedAt = SystemClock.elapsedRealtime();
        running = true;
    }

    void cameraEnabled(boolean enabled) {
        camera = enabled;
    }

    void audio(JavaAudioDeviceModule.AudioSamples samples, boolean isPlayback, boolean live) {
        if (!running) return;
        // A microphone that is not live is replaced by zeros of the same length, so later segments
        // keep their place on the timeline.
        byte[] data = isPlayback || live ? samples.getData() : new byte[samples.getData().length];
        (isPlayback ? playback : microphone).add(data, samples.getSampleRate(), samples.getChannelCount());
    }

    @Override
    public void onFrame(VideoFrame frame) {
        long now = SystemClock.elapsedRealtime();
        // With frameMillis 5000, a frame 3 s after the last is skipped and one 5 s after is taken.
        if (!running || !camera || lastFrame != 0 && now - lastFrame < frameMillis) return;
        lastFrame = now;
        VideoFrame.I420Buffer picture = frame.getBuffer().toI420();
        int width = picture.getWidth(), height = picture.getHeight();
        int[] pixels = new int[width * height];
        ByteBuffer y = picture.getDataY(), u = picture.getDataU(), v = picture.getDataV();
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int luma = y.get(row * picture.getStrideY() + column) & 0xff;
                // The chroma planes are half size in both directions, so each 2×2 block of pixels
                // shares one U and one V sample.
                int cb = (u.get(row / 2 * picture.getStrideU() + column / 2) & 0xff) - 128;
                int cr = (v.get(row / 2 * picture.getStrideV() + column / 2) & 0xff) - 128;
                // The standard JPEG YCbCr-to-RGB coefficients, each channel clamped into 0..255
                // and packed as opaque ARGB.
                pixels[row * width + column] = 0xff000000 | clamp(luma + 1.402 * cr) << 16
                        | clamp(luma - 0.344 * cb - 0.714 * cr) << 8 | clamp(luma + 1.772 * cb);
            }
        }
        // The offset is taken when the frame arrives, not when its upload runs.
        long offset = now - connectedAt;
        upload(() -> {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
            api.uploadEvidence(callId, jpeg.toByteArray(), ApiClient.object("client_id", UUID.randomUUID().toString(),
                    "kind", "camera_frame", "offset_ms", offset, "frame_count", 1, "mime", "image/jpeg"));
        });
    }

    private static int clamp(double value) {
        // Values past the range are pinned, and the fraction is dropped by the cast.
        return (int) Math.max(0, Math.min(255, value));
    }

    /** Sends what is left and stops. */
    void finish() {
        if (finished) return;
        finished = true;
        // running goes false first, so audio arriving from now on is ignored while the partial
        // segments are queued.
        running = false;
        microphone.cut();
        playback.cut();
        // shutdown() still runs the uploads already queued, including the two final cuts.
        uploads.shutdown();
    }
}
