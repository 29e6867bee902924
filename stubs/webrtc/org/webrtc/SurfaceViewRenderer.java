/* Stand-in for the WebRTC engine (org.webrtc), whose native core cannot load on this JVM: see PeerConnection. */
package org.webrtc;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

/**
 * A video view. With no GPU to draw frames, it shows a frame as its plain colour, and tells its
 * events of the first frame and of each new size.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private final Handler main = new Handler(Looper.getMainLooper());
    private RendererCommon.RendererEvents events;
    private boolean first = true;
    private int width, height, color;
    private volatile boolean released;

    public SurfaceViewRenderer(Context context) { super(context); }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        events = rendererEvents;
        released = false;
    }

    /**
     * Mirroring, scaling type and the hardware scaler are ignored here; WebRTC applies them when
     * drawing.
     */
    public void setMirror(boolean mirror) {}
    public void setScalingType(RendererCommon.ScalingType scalingType) {}
    public void setEnableHardwareScaler(boolean enabled) {}
    public void release() { released = true; }

    @Override
    public void onFrame(VideoFrame frame) {
        if (released) return;
        VideoFrame.I420Buffer buffer = frame.getBuffer().toI420();
        int y = buffer.getDataY().get(0) & 0xff, u = (buffer.getDataU().get(0) & 0xff) - 128, v = (buffer.getDataV().get(0) & 0xff) - 128;
        int rgb = Color.rgb(clamp(y + 1.402 * v), clamp(y - 0.344 * u - 0.714 * v), clamp(y + 1.772 * u));
        RendererCommon.RendererEvents listener = events;
        if (listener != null && first) listener.onFirstFrameRendered();
        first = false;
        if (listener != null && (frame.getRotatedWidth() != width || frame.getRotatedHeight() != height)) {
            width = frame.getRotatedWidth();
            height = frame.getRotatedHeight();
            listener.onFrameResolutionChanged(buffer.getWidth(), buffer.getHeight(), frame.getRotation());
        }
        if (rgb != color) {
            color = rgb;
            main.post(() -> setBackgroundColor(rgb));
        }
    }

    private static int clamp(double value) { return (int) Math.max(0, Math.min(255, value)); }
}
