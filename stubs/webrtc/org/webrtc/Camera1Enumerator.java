/* Stand-in for the WebRTC engine (org.webrtc), whose native core cannot load on this JVM: see PeerConnection. */
package org.webrtc;

import android.hardware.Camera;

/** The phone's cameras as the old camera service lists them, "Camera N". */
public class Camera1Enumerator implements CameraEnumerator {
    public Camera1Enumerator(boolean captureToTexture) {}

    @Override public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) names[i] = "Camera " + i;
        return names;
    }

    private int facing(String name) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(Integer.parseInt(name.substring("Camera ".length())), info);
        return info.facing;
    }

    @Override public boolean isFrontFacing(String name) { return facing(name) == Camera.CameraInfo.CAMERA_FACING_FRONT; }
    @Override public boolean isBackFacing(String name) { return facing(name) == Camera.CameraInfo.CAMERA_FACING_BACK; }

    /**
     * The handler is ignored here; WebRTC reports opening and errors to it.
     */
    @Override public CameraVideoCapturer createCapturer(String name, CameraVideoCapturer.CameraEventsHandler handler) {
        return java.util.Arrays.asList(getDeviceNames()).contains(name) ? new CameraCapturer(this, name) : null;
    }
}
