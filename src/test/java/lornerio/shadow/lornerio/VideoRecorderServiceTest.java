/*
 * Exercises the recording service on a Robolectric phone prepared by Phone.usedPhone. Each test
 * sets preferences, launches the main screen (which hands its preview to the service), starts the
 * service, and then checks the camera, the MediaRecorder, the database rows and the files, reading
 * private fields through reflection. Recordings go through Phone.record. Its fake file begins with
 * the clip's name, so the Retriever shadow registered here still finds that clip's duration and
 * frame after the service renames the file. Tests move the JVM default time zone, which tearDown
 * restores.
 */
package lornerio.shadow.lornerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.Surface;
import android.widget.ImageButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.Retriever.class)
public class VideoRecorderServiceTest {
    private Application app;
    /**
     * Captured when the test object is built, before any test moves the default zone with
     * setHourOfDay.
     */
    private final TimeZone timeZone = TimeZone.getDefault();

    @Before
    public void setUp() {
        app = Phone.usedPhone();
    }

    @After
    public void tearDown() {
        // The default time zone is process-wide, so a zone left behind by one test would shift the
        // hours that later tests see.
        TimeZone.setDefault(timeZone);
    }

    private static Camera camera() throws Exception {
        // The camera field is static, so no service instance is needed and null is passed.
        return (Camera) Phone.serviceField(null, "camera");
    }

    private static ShadowMediaRecorder recorder(ServiceController<VideoRecorderService> service) throws Exception {
        return shadowOf((MediaRecorder) Phone.serviceField(service.get(), "mediaRecorder"));
    }

    /**
     * Reads every column of every row as a string from the service's shared database, so ids
     * compare as text; the cursor is closed before returning.
     */
    private static List<String[]> rows(String sql) {
        List<String[]> rows = new ArrayList<>();
        Cursor cursor = VideoRecorderService.database.query(sql);
        while (cursor.moveToNext()) {
            String[] row = new String[cursor.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = cursor.getString(i);
            }
            rows.add(row);
        }
        cursor.close();
        return rows;
    }

    @Test
    public void startOpensTheCameraOnThePreviewWithResolutionAndMicrophone() throws Exception {
        // Value 2 is expected to give 720p here, matching the 1280x720 profile that Phone
        // registers.
        Phone.set("video_resolution_preference", "2");
        Phone.launchMain();
        ServiceController<VideoRecorderService> service = Phone.startService();

        assertTrue(shadowOf(camera()).isPreviewing());
        // 90 is the turn expected for the back camera in the default portrait setup;
        // rotationTurnsThePreview expects 0 after a switch to landscape.
        assertEquals(90, shadowOf(camera()).getDisplayOrientation());
        assertEquals(1280, recorder(service).getVideoWidth());
        assertEquals(720, recorder(service).getVideoHeight());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder(service).getAudioSource());
        // The recorder writes to the same file that Phone.recordedClip lays out, which is how the
        // fake clips become the service's output.
        assertEquals(AppPaths.videoDirectory + "recorded", recorder(service).getOutputPath());
    }

    @Test
    public void withoutMicrophoneNoSoundIsRecorded() throws Exception {
        Phone.set("voice_recording_checkbox_preference", false);
        Phone.launchMain();
        ServiceController<VideoRecorderService> service = Phone.startService();

        // With voice recording off, no microphone source is set, and the format and video encoder
        // are still expected to be 3GPP and H.264.
        assertNotEquals(MediaRecorder.AudioSource.MIC, recorder(service).getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, recorder(service).getOutputFormat());
        assertEquals(MediaRecorder.VideoEncoder.H264, recorder(service).getVideoEncoder());
    }

    /** Sets the time zone so that it is now the given hour of the day. */
    private static void setHourOfDay(int hour) {
        // The current UTC hour: milliseconds since the epoch divided by one hour, modulo a day.
        int utcHour = (int) (System.currentTimeMillis() / 3600000 % 24);
        // The offset from UTC stays within -12 to +11, and the +36 keeps the dividend positive
        // before the modulo. Example: for hour 23 at UTC hour 5, (23 - 5 + 36) % 24 - 12 = -6, so
        // GMT-6 puts local time at 23.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", ((hour - utcHour + 36) % 24) - 12)));
    }

    @Test
    public void autoLightTurnsTheTorchOnAtNightOnly() throws Exception {
        Phone.set("autolight_checkbox_preference", true);
        setHourOfDay(12);
        MainActivity main = Phone.launchMain().get();
        Phone.startService();
        // At noon auto light leaves the torch off, and the flash button shows the ic_flash_on
        // icon.
        assertNotEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        ImageButton flash = main.findViewById(R.id.flashBtn);
        assertEquals(R.mipmap.ic_flash_on, shadowOf(flash.getDrawable()).getCreatedFromResId());

        // The camera is set up again after each recording, now at night.
        setHourOfDay(23);
        Phone.record(main, "clip", 1000, 10);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
    }

    @Test
    public void stopSavesTheRecordingWithThumbnailDurationAndRows() throws Exception {
        MainActivity main = Phone.launchMain().get();
        ServiceController<VideoRecorderService> service = Phone.startService();

        // 3725000 ms is 1 h 2 min 5 s, the three numbers the duration text below holds. The fake
        // file is 1000 bytes, so the renamed video can be matched by its length.
        Phone.record(main, "clip", 3725000, 1000);

        List<String[]> videos = rows("select _id, URI from VIDEO");
        List<String[]> thumbnails = rows("select _id, URI from THUMBNAIL");
        List<String[]> list = rows("select INPUT_DATE, ADDRESS_TEXT, ID_VIDEO, ID_THUMBNAIL, ID_DURATION from VIDEO_LIST");
        assertEquals(1, list.size());
        // The list row links to the VIDEO and THUMBNAIL rows by their _id and stores the service's
        // start time and the main screen's address as given.
        assertEquals(service.get().startTimeText, list.get(0)[0]);
        assertEquals(MainActivity.address, list.get(0)[1]);
        assertEquals(videos.get(0)[0], list.get(0)[2]);
        assertEquals(thumbnails.get(0)[0], list.get(0)[3]);
        assertEquals("1시 2분 5초 ", list.get(0)[4]);
        // The temporary recorded file is gone, and its bytes live on under the URI stored in
        // VIDEO.
        assertFalse(new File(AppPaths.videoDirectory + "recorded").exists());
        assertEquals(1000, new File(AppPaths.videoDirectory + videos.get(0)[1]).length());
        Bitmap thumbnail = BitmapFactory.decodeFile(AppPaths.thumbnailDirectory + thumbnails.get(0)[1]);
        // The frame Phone supplies is 64x48, so equal sides show that the thumbnail was cut to a
        // square.
        assertEquals(thumbnail.getWidth(), thumbnail.getHeight());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals("db_updated", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void flipMirrorsThePreviewAndSavesThroughTheComposer() throws Exception {
        Phone.set("video_flip_preference", true);
        MainActivity main = Phone.launchMain().get();
        Phone.startService();
        // A scale of -1 on the x axis mirrors the preview, and the camera's display orientation is
        // 270 rather than the 90 seen without flip.
        assertEquals(-1f, main.findViewById(R.id.surfaceView).getScaleX(), 0f);
        assertEquals(270, shadowOf(camera()).getDisplayOrientation());

        Phone.record(main, "flipped", 5000, 3000);

        String uri = rows("select URI from VIDEO").get(0)[0];
        // The composer's output keeps all 3000 bytes, and its temporary recorded_flip file is
        // removed.
        assertEquals(3000, new File(AppPaths.videoDirectory + uri).length());
        assertFalse(new File(AppPaths.videoDirectory + "recorded_flip").exists());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The composer's thread posts the last notification just after the save goes on.
        String text = null;
        // Polls up to 50 times at 100 ms, about five seconds, for notification 0 to show the
        // save-done text; a single read would race the composer's thread.
        for (int i = 0; i < 50 && !app.getString(R.string.video_save_done).equals(text); i++) {
            Thread.sleep(100);
            Notification shown = shadowOf(notifications).getNotification(0);
            text = shown == null ? null : shown.extras.getString(Notification.EXTRA_TEXT);
        }
        assertEquals(app.getString(R.string.video_save_done), text);
        // The flipped save still adds only one list row.
        assertEquals("1", rows("select count(*) from VIDEO_LIST").get(0)[0]);
    }

    @Test
    public void aFlipThatFailsKeepsTheRecordingAsItWasRecorded() throws Exception {
        Phone.set("video_flip_preference", true);
        MainActivity main = Phone.launchMain().get();
        Phone.startService();
        // The composer can't write its output where a folder stands.
        new File(AppPaths.videoDirectory + "recorded_flip").mkdirs();

        Phone.record(main, "unflipped", 5000, 3000);

        // Joins the list row to its VIDEO row to read the saved file's URI alongside the thumbnail
        // id and duration text.
        String[] row = rows("select V.URI, L.ID_THUMBNAIL, L.ID_DURATION from VIDEO_LIST L, VIDEO V where V._id = L.ID_VIDEO").get(0);
        // The unflipped recording is still saved at its full 3000 bytes, with a thumbnail id other
        // than -1 and the 5000 ms duration written as 0 h 0 min 5 s.
        assertEquals(3000, new File(AppPaths.videoDirectory + row[0]).length());
        assertNotEquals("-1", row[1]);
        assertEquals("0시 0분 5초 ", row[2]);
    }

    @Test
    public void flashButtonSwitchesTheTorch() throws Exception {
        MainActivity main = Phone.launchMain().get();
        Phone.startService();

        main.findViewById(R.id.flashBtn).performClick();
        // Phone.idle runs the work the click posted to the main looper before the camera
        // parameters are read.
        Phone.idle();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        main.findViewById(R.id.flashBtn).performClick();
        Phone.idle();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
    }

    @Test
    public void rotationTurnsThePreview() throws Exception {
        ActivityController<MainActivity> main = Phone.launchMain();
        Phone.startService();

        // The display reports a 90-degree turn and the activity gets a landscape configuration;
        // idle then runs what the change posted, and the display orientation goes from 90 to 0.
        shadowOf(main.get().getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Configuration landscape = new Configuration(main.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        main.configurationChange(landscape);
        Phone.idle();

        assertEquals(0, shadowOf(camera()).getDisplayOrientation());
    }

    @Test
    public void destroyWhileRecordingSavesAndBackWithoutRecordingClosesTheCamera() throws Exception {
        ActivityController<MainActivity> main = Phone.launchMain();
        ServiceController<VideoRecorderService> service = Phone.startService();
        // A single click starts recording the 2000 ms fake clip, and destroying the service
        // mid-recording is expected to save it as one list row.
        Phone.recordedClip("clip", 2000, 10);
        main.get().findViewById(R.id.recordBtn).performClick();
        Phone.idle();
        service.destroy();
        Phone.idle();
        assertEquals("1", rows("select count(*) from VIDEO_LIST").get(0)[0]);

        // usedPhone resets the shared static state, closing the database, so the second half
        // starts with a fresh main screen and service.
        Phone.usedPhone();
        main = Phone.launchMain();
        Phone.startService();
        // Kept in a local before pausing, so the check reads the camera object that was open at
        // that point.
        Camera camera = camera();
        main.pause();
        Phone.idle();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void cleanupDeletesJustTheOldestRecordingOverTheLimit() throws Exception {
        // With capacity preference 1, a 101 MiB third clip (101 * 1024 * 1024 = 105906176 bytes)
        // is expected to remove one recording; preference 7 in unlimitedCapacityDeletesNothing
        // removes none.
        Phone.set("max_capacity_preference", "1");
        MainActivity main = Phone.launchMain().get();
        Phone.startService();
        Phone.record(main, "first", 1000, 10);
        // The first recording's file and thumbnail names are kept so the test can later check that
        // both files and its VIDEO row are gone.
        String first = rows("select URI from VIDEO").get(0)[0];
        String firstThumbnail = rows("select URI from THUMBNAIL").get(0)[0];
        // INPUT_DATE counts seconds: the next recording starts in a later one.
        Thread.sleep(1100);
        Phone.record(main, "second", 1000, 10);
        Phone.record(main, "third", 1000, 101L * 1024 * 1024);

        // Three recordings leave two rows in each table, so only the oldest was deleted.
        assertEquals(2, rows("select _id from VIDEO_LIST").size());
        assertEquals(2, rows("select _id from VIDEO").size());
        assertEquals(2, rows("select _id from THUMBNAIL").size());
        assertFalse(new File(AppPaths.videoDirectory + first).exists());
        assertFalse(new File(AppPaths.thumbnailDirectory + firstThumbnail).exists());
        assertTrue(rows("select URI from VIDEO where URI = '" + first + "'").isEmpty());
    }

    @Test
    public void unlimitedCapacityDeletesNothing() throws Exception {
        Phone.set("max_capacity_preference", "7");
        MainActivity main = Phone.launchMain().get();
        Phone.startService();
        Phone.record(main, "first", 1000, 10);
        // After two recordings, the second of them 101 MiB, both list rows remain.
        Phone.record(main, "second", 1000, 101L * 1024 * 1024);

        assertEquals(2, rows("select _id from VIDEO_LIST").size());
    }
}
