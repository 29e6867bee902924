/* Stand-in for the WebRTC engine (org.webrtc), whose native core cannot load on this JVM: see PeerConnection. */
package org.webrtc;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public interface CameraEnumerator {
    String[] getDeviceNames();
    boolean isFrontFacing(String deviceName);
    boolean isBackFacing(String deviceName);
    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}

/** A camera of the phone: at the asked rate it sends plain frames, one colour per camera. */
final class CameraCapturer implements CameraVideoCapturer {
    private final CameraEnumerator cameras;
    private String name;
    private CapturerObserver observer;
    private ScheduledExecutorService clock;
    private int width = 640, height = 480, framerate = 15;

    CameraCapturer(CameraEnumerator cameras, String name) {
        this.cameras = cameras;
        this.name = name;
    }

    @Override public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) { this.observer = observer; }

    @Override public synchronized void startCapture(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = Math.max(1, framerate);
        stop();
        // Each frame is one flat colour picked by facing, never camera pixels as WebRTC's
        // capturers deliver.
        VideoFrame.PlainBuffer picture = cameras.isFrontFacing(name)
                ? new VideoFrame.PlainBuffer(width, height, 160, 100, 180) : new VideoFrame.PlainBuffer(width, height, 110, 170, 90);
        clock = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "camera-" + name); t.setDaemon(true); return t; });
        observer.onCapturerStarted(true);
        clock.scheduleAtFixedRate(() -> observer.onFrameCaptured(new VideoFrame(picture, 0, System.nanoTime())),
                0, 1000 / this.framerate, TimeUnit.MILLISECONDS);
    }

    private void stop() {
        if (clock != null) clock.shutdownNow();
        clock = null;
    }

    @Override public synchronized void stopCapture() {
        boolean running = clock != null;
        stop();
        if (running && observer != null) observer.onCapturerStopped();
    }

    @Override public void changeCaptureFormat(int width, int height, int framerate) { startCapture(width, height, framerate); }
    @Override public void dispose() { stopCapture(); }
    @Override public boolean isScreencast() { return false; }

    /** The next camera facing the other way, if the phone has one. */
    @Override public synchronized void switchCamera(CameraSwitchHandler handler) {
        // Takes the first listed camera of the other facing, whereas WebRTC's capturer steps to
        // the next name in the list whatever its facing.
        for (String other : cameras.getDeviceNames()) {
            if (cameras.isFrontFacing(other) != cameras.isFrontFacing(name)) {
                boolean running = clock != null;
                name = other;
                if (running) startCapture(width, height, framerate);
                if (handler != null) handler.onCameraSwitchDone(cameras.isFrontFacing(name));
                return;
            }
        }
        if (handler != null) handler.onCameraSwitchError("No other camera");
    }
}
