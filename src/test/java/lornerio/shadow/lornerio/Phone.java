package lornerio.shadow.lornerio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part for tests and the start: Robolectric's device set up as an ordinary phone, with
 * external storage mounted, a back camera and its recording profiles. It also clears the app's
 * shared static state that a previous test in the same sandbox left behind.
 */
public class Phone {
    public static Application setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera.any", true);
        int[][] sizes = {{CamcorderProfile.QUALITY_480P, 720, 480}, {CamcorderProfile.QUALITY_720P, 1280, 720},
                {CamcorderProfile.QUALITY_1080P, 1920, 1080}, {CamcorderProfile.QUALITY_HIGH, 1920, 1080}};
        for (int[] size : sizes) {
            ShadowCamcorderProfile.addProfile(0, size[0], ShadowCamcorderProfile.createProfile(60, size[0],
                    2, 2, 10000000, 30, size[1], size[2], 3, 96000, 48000, 2));
        }
        AppPaths.initialized = false;
        MainActivity.permit = false;
        MainActivity.st = null;
        if (VideoRecorderService.database != null) {
            VideoRecorderService.database.close();
        }
        VideoRecorderService.database = null;
        HistoryActivity.database = null;
        return app;
    }
}
