package lornerio.shadow.lornerio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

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
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        int[][] sizes = {{CamcorderProfile.QUALITY_480P, 720, 480}, {CamcorderProfile.QUALITY_720P, 1280, 720},
                {CamcorderProfile.QUALITY_1080P, 1920, 1080}, {CamcorderProfile.QUALITY_HIGH, 1920, 1080}};
        for (int[] size : sizes) {
            ShadowCamcorderProfile.addProfile(0, size[0], ShadowCamcorderProfile.createProfile(60, size[0],
                    2, 2, 10000000, 30, size[1], size[2], 3, 96000, 48000, 2));
        }
        AppPaths.initialized = false;
        MainActivity.permit = false;
        MainActivity.previewTexture = null;
        if (VideoRecorderService.database != null) {
            VideoRecorderService.database.close();
        }
        VideoRecorderService.database = null;
        HistoryActivity.database = null;
        return app;
    }

    /** A device that the user already took past the first start and the permission dialogs. */
    public static Application usedPhone() {
        Application app = setUp();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        set("initial_start", false);
        // Background work runs at once, so a test reads its results when the main looper is idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return app;
    }

    /** A setting as the settings screen stores it. */
    public static void set(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    public static void set(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, value).commit();
    }

    /** Launches the main screen; once its preview texture is there, the recording service starts. */
    public static ActivityController<MainActivity> launchMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        if (MainActivity.permit) {
            MainActivity.camera_preview.getSurfaceTextureListener()
                    .onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        }
        return controller;
    }

    public static ServiceController<VideoRecorderService> startService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(VideoRecorderService.class, intent).create().startCommand(0, 1);
    }

    /** A private field of the recording service: its camera (static) or its recorder. */
    public static Object serviceField(VideoRecorderService service, String name) throws Exception {
        Field field = VideoRecorderService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(service);
    }

    /** The latest intent that started the given activity class, passing over others such as permission requests. */
    public static Intent started(Class<?> activity) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null
                || !intent.getComponent().getClassName().equals(activity.getName())));
        return intent;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records a clip with the main screen's record button, as the recorder would write it. */
    public static void record(MainActivity main, String clip, long durationMs, long length) throws IOException {
        recordedClip(clip, durationMs, length);
        main.findViewById(R.id.recordBtn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        main.findViewById(R.id.recordBtn).performClick();
        idle();
    }

    /**
     * Lays out the file that the recorder writes, a clip of durationMs with a 64x48 frame, that
     * starts with the clip's name and has the given length.
     */
    public static File recordedClip(String clip, long durationMs, long length) throws IOException {
        File file = new File(AppPaths.videoDirectory + "recorded");
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(0);
            out.write(clip.getBytes(StandardCharsets.UTF_8));
            out.setLength(Math.max(length, clip.length()));
        }
        DataSource source = DataSource.toDataSource(clip);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addFrame(source, durationMs * 1000 / 2, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        return file;
    }

    /**
     * A device reads a video's metadata from the file itself: here the start of the file names the
     * clip whose metadata recordedClip added, so that it follows the file when it is renamed.
     */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            byte[] head = new byte[32];
            try (FileInputStream in = new FileInputStream(path)) {
                in.read(head);
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
            setDataSource(DataSource.toDataSource(new String(head, StandardCharsets.UTF_8).trim()));
        }
    }
}
