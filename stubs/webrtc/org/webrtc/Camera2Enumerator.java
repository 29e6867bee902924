/* Stand-in for the WebRTC engine (org.webrtc), whose native core cannot load on this JVM: see PeerConnection. */
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/** The phone's cameras as the camera2 service lists them. */
public class Camera2Enumerator implements CameraEnumerator {
    private final CameraManager manager;

    public Camera2Enumerator(Context context) {
        manager = context.getSystemService(CameraManager.class);
    }

    public static boolean isSupported(Context context) {
        return new Camera2Enumerator(context).getDeviceNames().length > 0;
    }

    @Override public String[] getDeviceNames() {
        try {
            return manager.getCameraIdList();
        } catch (CameraAccessException e) {
            return new String[0];
        }
    }

    private Integer facing(String name) {
        try {
            return manager.getCameraCharacteristics(name).get(CameraCharacteristics.LENS_FACING);
        } catch (CameraAccessException | IllegalArgumentException e) {
            return null;
        }
    }

    @Override public boolean isFrontFacing(String name) { return Integer.valueOf(CameraCharacteristics.LENS_FACING_FRONT).equals(facing(name)); }
    @Override public boolean isBackFacing(String name) { return Integer.valueOf(CameraCharacteristics.LENS_FACING_BACK).equals(facing(name)); }

    /**
     * Gives null for a name not in the list and ignores the events handler, whereas WebRTC's
     * Camera2Enumerator always returns a new Camera2Capturer wired to that handler.
     */
    @Override public CameraVideoCapturer createCapturer(String name, CameraVideoCapturer.CameraEventsHandler handler) {
        return java.util.Arrays.asList(getDeviceNames()).contains(name) ? new CameraCapturer(this, name) : null;
    }
}
