/*
 * Finds WebRTC camera enumerators and opens a capturer for a requested facing. enumerators builds
 * the list with Camera2 first, when the device supports it, and Camera1 after, logging and
 * skipping whichever throws. preferred and open both walk that list in order, so Camera2 devices
 * are considered before Camera1 ones. A runtime error from one enumerator is logged or ignored so
 * that the next one can still be tried.
 */
package com.quarelio.chat;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.VideoCapturer;

final class ConferenceCamera {
    static List<CameraEnumerator> enumerators(Context context) {
        List<CameraEnumerator> allowed = new ArrayList<>();
        try {
            // Camera2 is added only where isSupported reports it, while Camera1 is always
            // attempted.
            if (Camera2Enumerator.isSupported(context)) allowed.add(new Camera2Enumerator(context));
        } catch (RuntimeException e) {
            Log.w("FNFMesh", "camera2_unavailable=" + e.getClass().getSimpleName());
        }
        try {
            allowed.add(new Camera1Enumerator(false));
        } catch (RuntimeException e) {
            Log.w("FNFMesh", "camera1_unavailable=" + e.getClass().getSimpleName());
        }
        return allowed;
    }

    static String preferred(Context context) {
        boolean hasBack = false;
        for (CameraEnumerator enumerator : enumerators(context)) {
            try {
                for (String name : enumerator.getDeviceNames()) {
                    // Returns as soon as any front camera is seen, so back only results when no
                    // backend lists a front camera.
                    if (enumerator.isFrontFacing(name)) return "front";
                    if (enumerator.isBackFacing(name)) hasBack = true;
                }
            } catch (RuntimeException ignored) {
            }
        }
        return hasBack ? "back" : "none";
    }

    static VideoCapturer front(Context context) throws Exception {
        return open(context, "front");
    }

    static VideoCapturer open(Context context, String preference) throws Exception {
        for (CameraEnumerator enumerator : enumerators(context)) {
            try {
                for (String name : enumerator.getDeviceNames()) {
                    // Any preference other than "front" is treated as back-facing.
                    boolean matches = preference.equals("front") ? enumerator.isFrontFacing(name) : enumerator.isBackFacing(name);
                    if (!matches) continue;
                    // A null capturer moves on to the next matching name instead of failing.
                    VideoCapturer capturer = enumerator.createCapturer(name, null);
                    if (capturer != null) {
                        Log.i("FNFMesh", "camera_backend=" + (enumerator instanceof Camera2Enumerator ? "camera2" : "camera1") + " facing=" + preference);
                        return capturer;
                    }
                }
            } catch (RuntimeException e) {
                Log.w("FNFMesh", "camera_open_unavailable=" + e.getClass().getSimpleName());
            }
        }
        // Reached when no enumerator yields a matching, openable camera, including when the
        // enumerator list is empty.
        throw new Exception("Requested camera unavailable");
    }
}
