/*
 * Tests the main screen on the phone that Phone.usedPhone prepares, with location permission
 * granted in setUp. fix feeds one GPS location through the shadow LocationManager after running
 * the main looper ten seconds on, and the tests read back the speed text, preview visibility,
 * recording state, address, map, speech and the broadcasts the screen sends. Others cover the
 * settings and history buttons, permission results, declined location settings, the storage choice
 * and lifecycle changes. AppPaths holds the paths in static fields once they are set, so tests
 * that relaunch to get other paths clear AppPaths.initialized first.
 */
package lornerio.shadow.lornerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = Phone.usedPhone();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * A null speed leaves the location without one, so the screen has to work the speed out from
     * earlier fixes.
     */
    private void fix(double latitude, double longitude, long time, Float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        if (speed != null) {
            location.setSpeed(speed);
        }
        // Fixes come at least the update interval apart.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Stamped after the looper moves on, so each fix's elapsed time is ten seconds later than
        // the last.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        Phone.idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * All broadcasts the app has sent with this action, in the order they were sent.
     */
    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    @Test
    public void speedFromTheFixInKmhHidesThePreviewFromFive() {
        MainActivity main = Phone.launchMain().get();
        fix(37.5, 127.0, 1000, 5f);
        // 5 m/s times 3.6 is 18.0 km/h, which hides the preview; 1 m/s is 3.6 km/h, which shows it
        // again.
        assertEquals("18.0", text(main, R.id.velocity));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.videoLayout).getVisibility());
        fix(37.5, 127.0, 11000, 1f);
        assertEquals("3.6", text(main, R.id.velocity));
        assertEquals(View.VISIBLE, main.findViewById(R.id.videoLayout).getVisibility());
    }

    @Test
    public void speedInMph() {
        Phone.set("velocity_unit_preference", "2");
        MainActivity main = Phone.launchMain().get();
        fix(37.5, 127.0, 1000, 5f);
        // Choice 2 is miles per hour: 5 m/s is 18 km/h, divided by 1.609344 about 11.18 mph, shown
        // to one decimal.
        assertEquals(String.format("%.1f", 11.18468145), text(main, R.id.velocity));
    }

    @Test
    public void speedWithoutOneInTheFixIsWorkedOutFromTheLastTwoFixes() {
        Phone.set("auto_recording_preference", "1");
        MainActivity main = Phone.launchMain().get();
        fix(37.5, 127.0, 1000, null);
        // The first fix has no earlier one to measure against, so it shows 0.0.
        assertEquals("0.0", text(main, R.id.velocity));
        // 0.001 degrees of latitude is 111.12 m, in 10 s: 40.0 km/h.
        fix(37.501, 127.0, 11000, null);
        assertEquals("40.0", text(main, R.id.velocity));
        fix(37.501, 127.0, 21000, null);
        // The same position ten seconds later gives 0.0.
        assertEquals("0.0", text(main, R.id.velocity));
    }

    @Test
    public void stopPreviewSettingMakesThePreviewFollowRecording() {
        Phone.set("stop_preview_view_preference", true);
        Phone.set("auto_recording_preference", "1");
        MainActivity main = Phone.launchMain().get();
        // 10 m/s is 36 km/h, yet with this setting the preview stays visible while nothing
        // records; once recording runs it hides even at zero speed.
        fix(37.5, 127.0, 1000, 10f);
        assertEquals(View.VISIBLE, main.findViewById(R.id.videoLayout).getVisibility());
        main.findViewById(R.id.recordBtn).performClick();
        fix(37.5, 127.0, 11000, 0f);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.videoLayout).getVisibility());
    }

    @Test
    public void recordingStartsByItselfAtTheThreshold() {
        Phone.set("auto_recording_preference", "2");
        MainActivity main = Phone.launchMain().get();
        fix(37.5, 127.0, 1000, 1f);
        // Under choice 2 a fix at 1 m/s, 3.6 km/h, does not start recording and one at 2 m/s, 7.2
        // km/h, does.
        assertFalse(main.recording);
        fix(37.5, 127.0, 11000, 2f);
        assertTrue(main.recording);
        assertEquals(View.VISIBLE, main.findViewById(R.id.recording_status).getVisibility());
        assertEquals(app.getString(R.string.stop), text(main, R.id.recordBtn));
        // The first record broadcast carries record as true, telling the service to start.
        assertTrue(broadcasts("lornerio.shadow.record").get(0).getBooleanExtra("record", false));
    }

    private boolean autoStarts(String choice, float kmh) {
        Phone.set("auto_recording_preference", choice);
        MainActivity main = Phone.launchMain().get();
        // The threshold is given in km/h and sent to the fix in m/s, so the screen converts it
        // back.
        fix(37.5, 127.0, 1000, kmh / 3.6f);
        return main.recording;
    }

    @Test
    public void thresholdChoices() {
        // Choice 1 never starts, even at 500 km/h; choices 2, 3 and 4 start just above 5, 10 and
        // 15 km/h.
        assertFalse(autoStarts("1", 500));
        assertTrue(autoStarts("2", 5.01f));
        assertFalse(autoStarts("3", 9.9f));
        assertTrue(autoStarts("3", 10.01f));
        assertFalse(autoStarts("4", 14.9f));
        assertTrue(autoStarts("4", 15.01f));
    }

    @Test
    public void recordButtonStartsAndStopsWithTheAddress() {
        MainActivity main = Phone.launchMain().get();
        Address address = new Address(Locale.KOREA);
        address.setAddressLine(0, "대한민국 서울특별시 중구 세종대로 110");
        // The shadow geocoder answers every lookup with this address.
        shadowOf(main.geocoder).setFromLocation(List.of(address));
        fix(37.566, 126.978, 1000, 0f);
        Button record = main.findViewById(R.id.recordBtn);

        record.performClick();
        // The first word of the first address line is dropped.
        assertEquals("서울특별시 중구 세종대로 110", MainActivity.address);
        assertEquals(app.getString(R.string.stop), record.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.recording_status).getVisibility());
        // The button is locked right after a press and takes presses again within 1.5 seconds.
        assertFalse(record.isClickable());
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(record.isClickable());

        record.performClick();
        assertEquals(app.getString(R.string.record), record.getText().toString());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.recording_status).getVisibility());
        List<Intent> sent = broadcasts("lornerio.shadow.record");
        assertTrue(sent.get(0).getBooleanExtra("record", false));
        // The second broadcast carries record as false, telling the service to stop.
        assertFalse(sent.get(1).getBooleanExtra("record", true));
    }

    @Test
    public void addressIsTheFirstLineWithoutItsFirstWordOrNA() {
        MainActivity main = Phone.launchMain().get();
        fix(37.566, 126.978, 1000, 0f);
        shadowOf(main.geocoder).setFromLocation(new ArrayList<>());
        main.findViewById(R.id.recordBtn).performClick();
        // An empty geocoder answer gives N/A.
        assertEquals("N/A", MainActivity.address);

        Address oneWord = new Address(Locale.US);
        oneWord.setAddressLine(0, "Seoul");
        shadowOf(main.geocoder).setFromLocation(List.of(oneWord));
        // With recording on, the next fix looks the address up again, and a one-word line is kept
        // whole.
        fix(37.566, 126.978, 11000, 0f);
        assertEquals("Seoul", MainActivity.address);
    }

    @Test
    public void flashButtonSwitchesTheIconAndTellsTheService() {
        MainActivity main = Phone.launchMain().get();
        ImageButton flash = main.findViewById(R.id.flashBtn);
        flash.performClick();
        // The test tells the two icons apart by the resource each drawable was made from.
        assertEquals(R.mipmap.ic_flash_on, shadowOf(flash.getDrawable()).getCreatedFromResId());
        flash.performClick();
        assertEquals(R.mipmap.ic_flash_off, shadowOf(flash.getDrawable()).getCreatedFromResId());
        List<Intent> sent = broadcasts("lornerio.shadow.flashlight");
        assertTrue(sent.get(0).getBooleanExtra("flash_light", false));
        assertFalse(sent.get(1).getBooleanExtra("flash_light", true));
    }

    @Test
    public void mapButtonShowsThePositionAndTrackAndHidesTheMap() {
        MainActivity main = Phone.launchMain().get();
        View mapButton = main.findViewById(R.id.mapBtn);
        mapButton.performClick();
        // Before any fix the map button only shows this message.
        assertEquals(app.getString(R.string.get_current_location_msg), ShadowToast.getTextOfLatestToast());
        mapButton.performClick();

        GoogleMap[] map = new GoogleMap[1];
        // Keeps the fragment's map so the test can read its markers and polylines.
        main.mapFragment.getMapAsync(googleMap -> map[0] = googleMap);
        fix(37.5, 127.0, 1000, 0f);
        mapButton.performClick();
        Phone.idle();
        assertFalse(main.mapFragment.isHidden());
        assertEquals(37.5, map[0].markers.get(0).getPosition().latitude, 0);
        fix(37.6, 127.0, 11000, 0f);
        fix(37.7, 127.0, 21000, 0f);
        // The marker follows the latest fix, and after three fixes the track holds two points.
        assertEquals(37.7, map[0].markers.get(0).getPosition().latitude, 0);
        assertEquals(2, map[0].polylines.get(0).getPoints().size());

        mapButton.performClick();
        Phone.idle();
        // A further press hides the map fragment again.
        assertTrue(main.mapFragment.isHidden());
    }

    @Test
    public void hornSpeaksTheMessageAtFullVolumeThenRestoresIt() {
        Phone.set("crash_msg_edittext_preference", "Watch out");
        MainActivity main = Phone.launchMain().get();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A low starting volume, so that raising and restoring it can both be seen.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // The speech engine answers that it is ready.
        shadowOf(main.textToSpeech).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        main.findViewById(R.id.bellBtn).performClick();
        assertEquals("Watch out", shadowOf(main.textToSpeech).getLastSpokenText());
        // Speaking raises the music stream to its maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        shadowOf(main.textToSpeech).clearLastSpokenText();
        main.findViewById(R.id.bellBtn).performClick();
        // A press while the message is still being spoken says nothing more.
        assertEquals(null, shadowOf(main.textToSpeech).getLastSpokenText());

        shadowOf(main.textToSpeech).getUtteranceProgressListener().onDone("id");
        // Finishing the utterance puts back the volume that was set before, 3.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A failed utterance puts the volume back too, and so does an engine that refuses to speak.
        main.findViewById(R.id.bellBtn).performClick();
        shadowOf(main.textToSpeech).getUtteranceProgressListener().onError("id");
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        main.textToSpeech.shutdown();
        main.findViewById(R.id.bellBtn).performClick();
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void settingsAndHistoryButtonsOpenTheirScreens() {
        MainActivity main = Phone.launchMain().get();
        main.findViewById(R.id.settingBtn).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        main.findViewById(R.id.historyBtn).performClick();
        assertEquals(HistoryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        PreferenceActivity screen = Robolectric.buildActivity(SettingActivity.class, settings).setup().get();
        for (String key : new String[]{"velocity_unit_preference", "stop_preview_view_preference",
                "auto_recording_preference", "storage_path_preference", "crash_msg_edittext_preference",
                "statusbar_checkbox_preference", "velocity_view_preference", "crash_horn_checkbox_preference",
                "autolight_checkbox_preference", "max_capacity_preference", "video_flip_preference",
                "voice_recording_checkbox_preference", "video_resolution_preference"}) {
            // Each of these keys must be a preference on the settings screen.
            assertNotNull(key, screen.findPreference(key));
        }
    }

    @Test
    public void grantedLocationPermissionStartsTheServiceAndUpdates() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA);
        MainActivity main = Phone.launchMain().get();
        assertFalse(MainActivity.permit);
        // With location denied the screen asks for permissions with request code 34 and registers
        // no location listener.
        assertEquals(34, shadowOf(main).getLastRequestedPermission().requestCode);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        // Location granted, the camera still denied: location updates start, the recording service not.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The same result array is passed twice and only the app's actual grants change between
        // the calls, so the outcome follows what is granted, not the array.
        main.onRequestPermissionsResult(34, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(MainActivity.permit);
        // The flag keeps its spelling isPermissionInitalVideoGranted; it and the recording service
        // wait for the camera.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isPermissionInitalVideoGranted", false));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(34, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isPermissionInitalVideoGranted", false));
        assertEquals(VideoRecorderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void cancelledLocationSettingsTurnLocationOffForTheMap() {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off the screen starts the location settings for a result.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = Phone.launchMain().get();
        Intent resolution = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, resolution.getAction());

        // Declining the settings leaves the map button with the message that the location can't be
        // had.
        shadowOf(main).receiveResult(resolution, Activity.RESULT_CANCELED, null);
        main.findViewById(R.id.mapBtn).performClick();
        assertEquals(app.getString(R.string.dont_get_current_location_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storageSettingChoosesTheAppsStorageOrTheSdCard() {
        Phone.launchMain();
        // The app's own external files folder is the default storage.
        String appStorage = app.getExternalFilesDir(null).getAbsolutePath() + "/";
        assertEquals(appStorage + "blackbox/video/", AppPaths.videoDirectory);
        assertEquals(appStorage + "blackbox/thumbnail/", AppPaths.thumbnailDirectory);
        assertEquals(appStorage + "blackbox/blackbox.db", AppPaths.databaseName);

        // The SD card is where SECONDARY_STORAGE points (the build sets it), once it is there.
        File card = new File(System.getenv("SECONDARY_STORAGE"));
        card.mkdirs();
        Phone.set("storage_path_preference", "2");
        // Cleared so the next launch works the paths out again from the new setting.
        AppPaths.initialized = false;
        Phone.launchMain();
        assertEquals(card.getPath() + "/Android/data/lornerio.shadow.lornerio/blackbox/video/", AppPaths.videoDirectory);

        // With the card gone, the SD card choice falls back to the app's storage with an error
        // message.
        assertTrue(card.delete());
        AppPaths.initialized = false;
        Phone.launchMain();
        assertEquals(app.getString(R.string.sdcard_error_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(appStorage + "blackbox/video/", AppPaths.videoDirectory);

        // Without mounted storage the screen closes after its message, and the device destroys it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ActivityController<MainActivity> unmounted = Robolectric.buildActivity(MainActivity.class).create();
        assertTrue(unmounted.get().isFinishing());
        assertEquals(app.getString(R.string.no_sdcard_message), ShadowToast.getTextOfLatestToast());
        // The finishing activity is destroyed, as the device would do.
        unmounted.destroy();
    }

    @Test
    public void orientationResumeAndPause() {
        Phone.set("statusbar_checkbox_preference", true);
        Phone.set("velocity_view_preference", false);
        Phone.set("crash_horn_checkbox_preference", false);
        ActivityController<MainActivity> controller = Phone.launchMain();
        MainActivity main = controller.get();
        // With the status bar setting on, the window is not full screen; the speed and horn
        // settings off hide their layouts.
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(View.GONE, main.findViewById(R.id.velocity_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.klaxon_layout).getVisibility());
        // The screen holds a wake lock while it is resumed.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        Configuration landscape = new Configuration(main.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Turning to landscape lays the upper buttons out horizontally and sends one rotate
        // broadcast.
        controller.configurationChange(landscape);
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) main.findViewById(R.id.upper_button_layout)).getOrientation());
        assertEquals(1, broadcasts("lornerio.shadow.record.rotate").size());

        main.findViewById(R.id.recordBtn).performClick();
        // Pausing releases the wake lock, stops the recording and sends one back broadcast.
        controller.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(main.recording);
        assertEquals(app.getString(R.string.record), text(main, R.id.recordBtn));
        assertEquals(1, broadcasts("lornerio.shadow.record.back").size());
    }
}
