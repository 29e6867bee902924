package stub.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Installs the stand-ins for what the phone itself provides and Robolectric does not, and gives
 * Robolectric's own device parts what a phone has: a front and a back camera, and a speaker that
 * plays the app's sounds; plays Play services' part for the service's pushes. Called by the tests and the launcher before the app starts.
 */
public final class Phone {
    private Phone() {}

    public static void install() {
        AndroidKeyStoreProvider.install();
        ContactsProvider.install();
        OpusCodec.install();
        // Every sound lasts 3000 ms and prepares at once, whatever the file holds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        cameras(true);
    }

    /** As Play services: hands a push from the service to the app's push receiver, its fields as string extras. */
    public static void push(JSONObject push) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        for (java.util.Iterator<String> keys = push.keys(); keys.hasNext(); ) {
            String key = keys.next();
            intent.putExtra(key, push.optString(key));
        }
        app.sendBroadcast(intent);
    }

    /** The phone's cameras: a back one, and a front one when it has one. */
    public static void cameras(boolean front) {
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        for (String id : new String[]{"0", "1"}) {
            try {
                shadowOf(manager).removeCamera(id);
            } catch (RuntimeException absent) {
                // not there yet
            }
        }
        shadowOf(manager).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK));
        if (front) shadowOf(manager).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT));
    }

    /**
     * Only lens facing is set; other characteristics read as null.
     */
    private static CameraCharacteristics camera(int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        return characteristics;
    }
}
