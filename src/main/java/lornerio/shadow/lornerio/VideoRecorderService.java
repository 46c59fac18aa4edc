/*
 * Records video in a service driven by broadcasts, on a camera object shared through a static
 * field with MainActivity. setupRecorder opens the camera if needed and builds a MediaRecorder
 * that always writes to one fixed "recorded" file, and the receiver starts, stops, rotates and
 * toggles the torch on it. When recording stops, the camera and recorder are released and
 * StorageCleanupTask runs off the main thread: it may delete the oldest entry to stay under the
 * chosen capacity, then saveRecordToDatabase renames the file, optionally mirroring it first with
 * Mp4Composer, makes a square thumbnail and inserts the video, thumbnail and list rows. A start
 * command only works after setupRecorder has prepared a recorder on an open camera.
 */
package lornerio.shadow.lornerio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import lornerio.shadow.lornerio.database.VideoDatabase;

import com.daasuu.mp4compose.composer.Mp4Composer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoRecorderService extends Service {

    /**
     * Static and shared: onCreate takes MainActivity's instance, releaseCamera sets it to null,
     * and setupRecorder opens a new one only while it is null.
     */
    static private Camera camera = null;
    private TextureView previewView;
    private SurfaceTexture previewTexture;
    /**
     * True from a successful start command until a stop; the back command and onDestroy use it to
     * choose between stopping the recorder and only closing the camera.
     */
    private boolean recording;
    private MediaRecorder mediaRecorder;
    private Context context;
    private StorageCleanupTask cleanupTask;
    String startTimeText;
    long startTimeMillis;
    Date startDate;
    /**
     * Set by whichever Mp4Composer callback ends the mirroring, or at once when no mirroring is
     * done; saveRecording waits on this object until it is true.
     */
    private AtomicBoolean doneSave = new AtomicBoolean(false);

    /**
     * Static, so all service instances share one handle; openDatabase closes any earlier one
     * before opening again.
     */
    public static VideoDatabase database;
    /**
     * Set on the first successful start and never cleared, so saveRecording skips its work only if
     * this instance never started a recording.
     */
    boolean hasRecorded = false;

    private String address_Text = "";

    private String duration_Text = "";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Produces text in the form year-month-day hours:minutes:seconds, which the list insert passes
     * to SQL DATETIME.
     */
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept for StorageCleanupTask and the receiver, which read preferences through it.
        context = this;
        recording = false;

        // If MainActivity's camera is null here, setupRecorder below opens a new one.
        camera = MainActivity.camera;
        previewView = MainActivity.camera_preview;
        previewTexture = MainActivity.previewTexture;

        IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction("lornerio.shadow.flashlight");
        commandFilter.addAction("lornerio.shadow.record");
        commandFilter.addAction("lornerio.shadow.record.back");
        commandFilter.addAction("lornerio.shadow.record.rotate");

        // Only broadcasts from this app reach the receiver: from Android 13 on it is registered as
        // not exported, and before that senders must hold the app's own signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(commandReceiver, commandFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(commandReceiver, commandFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

        // setupRecorder leaves a recorder with its sources and output file set, ready for a start
        // command.
        openDatabase();
        setupRecorder();
    }

    /**
     * Runs on the cleanup task's background thread because saveRecording can block until mirroring
     * ends. The file is saved and its row inserted, its _ID is looked up by URI, a thumbnail row
     * is made and looked up the same way, and one list row links both with the start time, address
     * and duration. Each ID stays -1 when its row is not found.
     */
    private void saveRecordToDatabase() {
        String videoUri = null;
        try {
            videoUri = saveRecording();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // An interrupted wait gives "", which matches no URI row, so the video ID stays -1.
            videoUri = "";
        }

        int videoId = -1;
        // A null name means no recording was made, so there is no row to look up.
        if (videoUri != null) {
            String videoQuery = "select _ID from " + VideoDatabase.videoTableName
                    + " where URI = '" + videoUri + "'";
            if (database != null) {
                Cursor videoCursor = database.query(videoQuery);
                if (videoCursor != null) {
                    if (videoCursor.moveToNext()) {
                        videoId = videoCursor.getInt(0);
                    }
                    videoCursor.close();
                }
            }
        }

        int thumbnailId = -1;
        // createThumbnail inserts its own row, which the query below then finds by the returned
        // name.
        String thumbnailUri = createThumbnail(AppPaths.videoDirectory + videoUri, 2);
        if (thumbnailUri != null) {
            String thumbnailQuery = "select _ID from " + VideoDatabase.thumbnailTableName
                    + " where URI = '" + thumbnailUri + "'";
            if (database != null) {
                Cursor thumbnailCursor = database.query(thumbnailQuery);
                if (thumbnailCursor != null) {
                    if (thumbnailCursor.moveToNext()) {
                        thumbnailId = thumbnailCursor.getInt(0);
                    }
                    thumbnailCursor.close();
                }
            }
        }

        // The address is read from MainActivity at save time, not when recording started.
        address_Text = MainActivity.address;
        // Empty text when the file holds no duration.
        duration_Text = getVideoDuration(AppPaths.videoDirectory + videoUri);

        // Escape quotes so the address cannot break out of the SQL literal
        String safeAddress = address_Text == null ? null : address_Text.replace("'", "''");

        // The IDs and duration go in as quoted text, and startTimeText is the one set by the last
        // start command.
        String sql = "insert into " + VideoDatabase.listTableName
                + "(INPUT_DATE, ADDRESS_TEXT, ID_VIDEO, ID_THUMBNAIL, ID_DURATION) values" +
                "(DATETIME('"+startTimeText+"'), '" + safeAddress + "', '" + videoId + "', '" + thumbnailId + "', '" + duration_Text + "')";

        if (database != null) {
            database.execute(sql);
        }
    }

    /**
     * The recorder is reset before the preview stops and released before the camera. Setting the
     * static field to null makes the next setupRecorder open a fresh camera. Both mediaRecorder
     * and camera must be non-null when this is called.
     */
    private void releaseCamera() {
        mediaRecorder.reset();
        camera.stopPreview();
        mediaRecorder.release();
        camera.release();
        camera = null;
    }

    /**
     * The decimal digits of the current time in milliseconds; two calls within the same
     * millisecond give the same name.
     */
    private String createFileName() {
        long dateTaken = new Date().getTime();

        return String.valueOf(dateTaken);
    }

    /**
     * Removes one list entry, the one with the earliest INPUT_DATE, together with its video and
     * thumbnail rows and files. The query sorts newest first and the cursor starts before the
     * first row, so move(count) lands on the last row: with 3 rows, position -1 + 3 = 2. The URIs
     * are looked up before the cursor is closed.
     */
    private void deleteOldestRecord() {
        if (database != null) {
            String columns[] = new String[]{"_id", "INPUT_DATE", "ADDRESS_TEXT",
                    "ID_VIDEO", "ID_THUMBNAIL", "ID_DURATION"};

            Cursor cursor = database.query(
                    "select " + columns[0]
                            + ", " + columns[1]
                            + ", " + columns[2]
                            + ", " + columns[3]
                            + ", " + columns[4]
                            + ", " + columns[5]
                            + " from VIDEO_LIST"
                            + " order by " + columns[1] + " desc");
            if (cursor != null) {
                int count = cursor.getCount();
                if (count > 0) {
                    cursor.move(count);

                    String id = cursor.getString(0);
                    String videoId = cursor.getString(3);
                    String thumbnailId = cursor.getString(4);


                    // A blank or "-1" ID gives "", so the path built below is the bare directory,
                    // and an ID with no row gives null.
                    String videoUri = getVideoUri(videoId);
                    String thumbnailUri = getThumbnailUri(thumbnailId);

                    cursor.close();

                    String sql = "delete from " + VideoDatabase.videoTableName + " where _ID = '" + videoId + "'";
                    if (database != null) {
                        database.execute(sql);
                    }

                    String fileName = AppPaths.videoDirectory + videoUri;
                    File file = new File(fileName);

                    if (file.exists()) {
                        file.delete();
                    }

                    sql = "delete from " + VideoDatabase.thumbnailTableName + " where _ID = '" + thumbnailId + "'";
                    if (database != null) {
                        database.execute(sql);
                    }

                    fileName = AppPaths.thumbnailDirectory + thumbnailUri;

                    file = new File(fileName);
                    if (file.exists()) {
                        file.delete();
                    }

                    sql = "delete from " + VideoDatabase.listTableName + " where _id = '" + id + "'";
                    if (database != null) {
                        database.execute(sql);
                    }
                } else {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Sums file lengths recursively: a 10-byte file plus a subdirectory holding a 5-byte file
     * gives 15. A plain file gives its own length, and a path that is neither gives 0.
     */
    public static long getDirectorySize(File dir) {
        long size = 0;

        if (dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                if (file.isFile()) {
                    size += file.length();
                } else {
                    size += getDirectorySize(file);
                }
            }
        } else if (dir.isFile()) {
            size += dir.length();
        }

        return size;
    }

    /**
     * Counts thumbnails and videos together, including the fixed "recorded" file the recorder
     * writes to.
     */
    private long getStorageUsed() {
        File thumbnailDirectory = new File(AppPaths.thumbnailDirectory);
        File videoDirectory = new File(AppPaths.videoDirectory);

        long thumbnailSize = getDirectorySize(thumbnailDirectory);
        long videoSize = getDirectorySize(videoDirectory);

        return thumbnailSize + videoSize;
    }

    /**
     * Reads the duration in milliseconds and formats whole hours, minutes and seconds with unit
     * words. For 3725000 ms, total is 3725 s, which gives 1 hour, (3725 - 3600) / 60 = 2 minutes
     * and 3725 - 3720 = 5 seconds. Fractions of a second are dropped.
     */
    private String getVideoDuration(String fileName) {
        String duration = "";

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(fileName);

        String string = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            // The retriever is released before parsing, so it is freed even when no duration is
            // found.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A file that holds no duration, such as one that the recorder left empty, gets none.
        if (string == null) {
            return duration;
        }
        long timeInMillisec = Long.parseLong(string);

        long total = timeInMillisec / 1000;
        long hours = total / 3600;
        long minutes = (total - hours * 3600) / 60;
        long seconds = total - (hours * 3600 + minutes * 60);

        duration = hours + "시 " + minutes + "분 " + seconds + "초 ";

        return duration;
    }


    /**
     * Takes a frame bitmap from the video, crops it to a centered square, writes it as PNG under a
     * millisecond name in the thumbnail directory and inserts a row with that name. Returns the
     * name.
     */
    private String createThumbnail(String fileName, int size) {
        String uri = null;

        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(fileName, size);
        // A video with no frame to show gets no thumbnail, and its list row gets -1.
        if (thumbnail == null) {
            return uri;
        }

        // Crop the thumbnail to a centered square
        if (thumbnail.getWidth() >= thumbnail.getHeight()) {
            // Landscape: the side is the height and the x offset is width / 2 - height / 2, so
            // 640x480 gives x = 320 - 240 = 80 and a 480x480 square. The portrait branch does the
            // same along y.
            thumbnail = Bitmap.createBitmap(thumbnail, thumbnail.getWidth() / 2 - thumbnail.getHeight() / 2, 0, thumbnail.getHeight(), thumbnail.getHeight());
        } else {
            thumbnail = Bitmap.createBitmap(thumbnail, 0, thumbnail.getHeight() / 2 - thumbnail.getWidth() / 2, thumbnail.getWidth(), thumbnail.getWidth());
        }

        try {
            File thumbnailDirectory = new File(AppPaths.thumbnailDirectory);
            if (thumbnailDirectory.isDirectory() == false) {
                thumbnailDirectory.mkdirs();
            }
        } catch (Exception e) {
        }

        try {
            File dir = new File(AppPaths.thumbnailDirectory);
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }

            uri = createFileName();
            FileOutputStream outstream = new FileOutputStream(AppPaths.thumbnailDirectory + uri);
            thumbnail.compress(Bitmap.CompressFormat.PNG, 100, outstream);
            outstream.close();

            if (uri != null) {
                String sql = "insert into " + VideoDatabase.thumbnailTableName + "(URI) values('" + uri + "')";
                if (database != null) {
                    database.execute(sql);
                }
            }
        } catch (IOException e) {
        }

        return uri;
    }

    /**
     * Moves the fixed "recorded" output to a file named by the current time and inserts its URI
     * row, returning that name, or null when nothing was ever recorded. With the flip preference
     * it first mirrors the video through Mp4Composer callbacks and blocks until one of them ends,
     * so it must run off the main thread, as it does from StorageCleanupTask.
     */
    private String saveRecording() throws InterruptedException {
        String filename = null;

        if (hasRecorded) {
            File dir = new File(AppPaths.videoDirectory);
            if (dir.isDirectory() == false) {
                dir.mkdirs();
            }
            filename = createFileName();

            // The recorder always writes to this path (set in setupRecorder), so each stop must
            // move the file before the next recording overwrites it.
            File mediaFile = new File(AppPaths.videoDirectory + "recorded");

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            boolean flip = sharedPreferences.getBoolean("video_flip_preference", false);

            // Final copy of the name so the listener callbacks can use it.
            final String fileName = filename;

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationBuilder = new NotificationCompat.Builder(this);
            // Cleared before any callback can fire, so the wait below does not end early on a flag
            // left by an earlier save.
            doneSave.set(false);
            if (flip) {
                    final File originFile = mediaFile;
                    notificationBuilder.setContentTitle(getString(R.string.video_save_title))
                            .setContentText(getString(R.string.video_save_progress))
                            .setSmallIcon(R.mipmap.icon)
                            .setOngoing(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // From Android O on, a notification must carry a channel, so one is
                        // created and set on the builder.
                        NotificationChannel channel = new NotificationChannel("bike_blackbox_id","BIKE_BLACK_BOX", NotificationManager.IMPORTANCE_HIGH);
                        notificationManager.createNotificationChannel(channel);
                        notificationBuilder.setChannelId("bike_blackbox_id");
                    }
                    Mp4Composer video = new
                            Mp4Composer(mediaFile.getAbsolutePath(), mediaFile.getAbsolutePath() + "_flip");
                    video.flipHorizontal(true);

                    video.listener(new Mp4Composer.Listener() {
                        @Override
                        public void onProgress(double progress) {
                            Log.e("VideoRecorderService", "onProgress = " + progress);
                            // Progress arrives as a fraction: 0.42 shows as 42 of 100.
                            notificationBuilder.setProgress(100, (int) (progress * 100.0), false);
                            notificationManager.notify(0, notificationBuilder.build());
                        }

                        @Override
                        public void onCanceled() {
                            Log.e("VideoRecorderService", "onCanceled");
                            // The recording is kept as it was recorded, not mirrored.
                            originFile.renameTo(new File(AppPaths.videoDirectory + fileName));
                            doneSave.set(true);
                            synchronized (doneSave) {
                                doneSave.notifyAll();
                            }
                        }

                        @Override
                        public void onCurrentWrittenVideoTime(long outputLength) {

                        }

                        @Override
                        public void onCompleted() {
                            // Clears the progress notification before the finished one is posted
                            // under the same ID 0.
                            notificationManager.cancelAll();
                            Log.e("VideoRecorderService", "onCompleted()" + originFile.getAbsolutePath() + "_flip");
                            File outputFile = new File(AppPaths.videoDirectory + "recorded_flip");
                            // Only the mirrored copy is renamed; the unmirrored "recorded" file
                            // stays and is overwritten by the next recording.
                            outputFile.renameTo(new File(AppPaths.videoDirectory + fileName));
                            doneSave.set(true);
                            synchronized (doneSave) {
                                doneSave.notifyAll();
                            }

                            String downloadSuccessfulString = getString(R.string.video_save_done);
                            notificationBuilder.setContentTitle(getString(R.string.video_save_title))
                                    .setContentText(downloadSuccessfulString)
                                    // remove the progress bar
                                    .setProgress(0, 0, false);
                            notificationManager.notify(0, notificationBuilder.build());
                        }

                        @Override
                        public void onFailed(Exception e) {
                            Log.e("VideoRecorderService", "onFailed()", e);
                            // On failure the unmirrored recording is kept under the new name.
                            originFile.renameTo(new File(AppPaths.videoDirectory + fileName));
                            doneSave.set(true);
                            synchronized (doneSave) {
                                doneSave.notifyAll();
                            }
                        }
                    });
                    video.start();
            } else {
                 // The flag is set first, so the wait below returns at once.
                 doneSave.set(true);
                 mediaFile.renameTo(new File(AppPaths.videoDirectory + fileName));
            }

            // The flag is rechecked under the lock before each wait, and the callbacks notify
            // under the same lock, so a callback that ends before the wait begins is not missed.
            synchronized (doneSave) {
                while(!doneSave.get()) {
                    doneSave.wait();
                }
            }

            if (filename != null) {
                // The URI row is inserted whether or not the rename succeeded.
                String sql = "insert into " + VideoDatabase.videoTableName + "(URI) values('" + filename + "')";
                if (database != null) {
                    database.execute(sql);
                }
            }
        }

        return filename;
    }


    /**
     * Called by the back command and onDestroy while recording. reconnect takes the camera back
     * from the recorder before stop, then both are released and the cleanup task saves the file.
     * Unlike the stop command, it does not rebuild the recorder.
     */
    public void stopRecording() {

        try {
            camera.reconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            mediaRecorder.stop();
            releaseCamera();

            cleanupTask = new StorageCleanupTask();
            cleanupTask.execute();

        } catch (Exception e) {
            // Any failure in reconnect's follow-up steps is only logged, and then no cleanup task
            // runs for this recording.
            e.printStackTrace();
        }
    }

    /**
     * Runs the capacity cleanup and the save on a background thread, then broadcasts on the main
     * thread. Its parameter and progress values are not used.
     */
    class StorageCleanupTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected Integer doInBackground(Integer... integers) {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Keys "1" to "7" select a byte limit; the default "3" is 1000 MiB.
            String capacitySetting = sharedPreferences.getString("max_capacity_preference", "3");
            long usedBytes = getStorageUsed();
            long capacityMax;

            boolean unlimited = false;
            capacityMax = -1;
            if (capacitySetting.equals("1")) {
                // 100 * 1024 * 1024 = 104857600 bytes. Up to "3" (1048576000) the product fits in
                // int arithmetic; from "4" on the L suffix keeps it in long, since 3000 * 1024 *
                // 1024 exceeds the int range.
                capacityMax = 100 * 1024 * 1024;
            } else if (capacitySetting.equals("2")) {
                capacityMax = 500 * 1024 * 1024;
            } else if (capacitySetting.equals("3")) {
                capacityMax = 1000 * 1024 * 1024;
            } else if (capacitySetting.equals("4")) {
                capacityMax = 3000L * 1024 * 1024;
            } else if (capacitySetting.equals("5")) {
                capacityMax = 5000L * 1024 * 1024;
            } else if (capacitySetting.equals("6")) {
                capacityMax = 10000L * 1024 * 1024;
            } else if (capacitySetting.equals("7")) {
                // "7" means no limit, and any other value leaves capacityMax at -1.
                unlimited = true;
            }

            // When capacityMax is -1 the test is true for any usage, so only the unlimited flag
            // prevents deletion. At most one entry is removed per stop, even if usage stays over
            // the limit.
            if (capacityMax < usedBytes) {
                if (unlimited == false) {
                    deleteOldestRecord();
                }
            }

           // Runs after the deletion, so the new recording's row is never the one removed.
           saveRecordToDatabase();

            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Sent after the rows are written, so receivers of "db_updated" can reload the list.
            Intent intent = new Intent("db_updated");
            sendBroadcast(intent);
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Releases the camera and recorder when no recording is running, and does nothing if the
     * camera is already released.
     */
    public void closeCamera() {

        if (camera != null) {
            try {
                camera.reconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }

            releaseCamera();
        }
    }

    /**
     * Closes any earlier static handle first, then gets the VideoDatabase instance and opens it.
     */
    public void openDatabase() {
        if (database != null) {
            database.close();
            database = null;
        }

        database = VideoDatabase.getInstance(this);
        database.open();
    }

    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("lornerio.shadow.flashlight")) {
                // The extra "flash_light" being true turns the torch on; false or missing turns it
                // off.
                boolean flashLightOn = intent.getBooleanExtra("flash_light", false);
                if (flashLightOn) {
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(parameters);
                } else {
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameters);
                }
            } else if (intent.getAction().equals("lornerio.shadow.record")) {
                boolean start = intent.getBooleanExtra("record", false);
                try {
                    if (start) {

                        // Hands the camera lock to the media recorder so it can record from it;
                        // the stop path calls reconnect to take it back.
                        camera.unlock();

                        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                        int displayRotation = windowManager.getDefaultDisplay().getRotation();
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(VideoRecorderService.this.context);
                        boolean flip = sharedPreferences.getBoolean("video_flip_preference", false);

                        Log.e("jdoe", "current mMediaRecorder location : " + displayRotation);

                        // Match the recorded orientation to the display rotation, mirrored when flip is on
                        if (flip) {
                            // The flip mapping is the plain mapping plus 180 degrees: ROTATION_0
                            // gives 270 here and 90 below.
                            if (displayRotation == Surface.ROTATION_0) {
                                mediaRecorder.setOrientationHint(270);
                            } else if (Surface.ROTATION_180 == displayRotation) {
                                mediaRecorder.setOrientationHint(90);
                            } else if (Surface.ROTATION_90 == displayRotation) {
                                mediaRecorder.setOrientationHint(180);
                            } else if (Surface.ROTATION_270 == displayRotation) {
                                mediaRecorder.setOrientationHint(0);
                            }
                        } else {
                            if (displayRotation == Surface.ROTATION_0) {
                                mediaRecorder.setOrientationHint(90);
                            } else if (Surface.ROTATION_180 == displayRotation) {
                                mediaRecorder.setOrientationHint(270);
                            } else if (Surface.ROTATION_90 == displayRotation) {
                                mediaRecorder.setOrientationHint(0);
                            } else if (Surface.ROTATION_270 == displayRotation) {
                                mediaRecorder.setOrientationHint(180);
                            }
                        }

                        // The orientation hint must be set before prepare, which must come before
                        // start.
                        mediaRecorder.prepare();
                        mediaRecorder.start();


                        // The start time is taken only after start succeeds; saveRecordToDatabase
                        // writes it as the list date.
                        startTimeMillis = System.currentTimeMillis();
                        startDate = new Date(startTimeMillis);
                        startTimeText = formatter.format(startDate);


                        recording = true;
                        hasRecorded = true;
                        // Returns so that recording stays true; only the stop path reaches the
                        // reset below.
                        return;
                    } else {
                        try {
                            camera.reconnect();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        mediaRecorder.stop();
                        releaseCamera();

                        // The save runs in the background while setupRecorder reopens the camera
                        // and builds a new recorder for the next start.
                        cleanupTask = new StorageCleanupTask();
                        cleanupTask.execute();

                        setupRecorder();

                    }
                } catch (Exception e) {
                    // A failure returns before the flag reset, so recording keeps its earlier
                    // value.
                    return;
                }

                recording = false;

            } else if (intent.getAction().equals("lornerio.shadow.record.back")) {
                try {
                    if (recording) {
                        stopRecording();
                    } else {
                        // When not recording, only the camera and recorder are released.
                        closeCamera();
                    }
                } catch (Exception e) {
                    return;
                }

                recording = false;
            } else if (intent.getAction().equals("lornerio.shadow.record.rotate")) {
                // Uses the same rotation mapping as setupRecorder, mirrors the preview with scaleX
                // -1 when flip is on, and restarts the preview afterwards.
                WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                int displayRotation = windowManager.getDefaultDisplay().getRotation();
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(VideoRecorderService.this.context);
                boolean flip = sharedPreferences.getBoolean("video_flip_preference", false);

                if(flip) {
                    if (displayRotation == Surface.ROTATION_0) {
                        camera.setDisplayOrientation(270);
                    } else if (Surface.ROTATION_180 == displayRotation) {
                        camera.setDisplayOrientation(90);
                    } else if (Surface.ROTATION_90 == displayRotation) {
                        camera.setDisplayOrientation(180);
                    } else if (Surface.ROTATION_270 == displayRotation) {
                        camera.setDisplayOrientation(0);
                    }
                    previewView.setScaleX(-1);
                } else {
                    if (displayRotation == Surface.ROTATION_0) {
                        camera.setDisplayOrientation(90);
                    } else if (Surface.ROTATION_180 == displayRotation) {
                        camera.setDisplayOrientation(270);
                    } else if (Surface.ROTATION_90 == displayRotation) {
                        camera.setDisplayOrientation(0);
                    } else if (Surface.ROTATION_270 == displayRotation) {
                        camera.setDisplayOrientation(180);
                    }
                    previewView.setScaleX(1);
                }

                camera.startPreview();
            }
        }
    };

    @Override
    public void onDestroy() {
        // Unregistered first so that no command runs during teardown.
        unregisterReceiver(commandReceiver);

        if (recording) {
            stopRecording();
        } else {
            closeCamera();
        }
        recording = false;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        setupRecorder();

        // START_STICKY asks the system to restart the service after it is killed.
        return START_STICKY;
    }

    public void ensureVideoDirectory() {
        File videoDirectory = new File(AppPaths.videoDirectory);

        if (videoDirectory.isDirectory() == false) {
            videoDirectory.mkdirs();
        }
    }

    /**
     * A null or "-1" ID gives "", and an ID with no row gives null.
     */
    public String getThumbnailUri(String thumbnailId) {
        String uri = "";

        if (thumbnailId != null && !thumbnailId.equals("-1")) {
            String thumbnailsQuery = "select URI from " + VideoDatabase.thumbnailTableName + " where _ID = " + thumbnailId;

            Cursor cursor = database.query(thumbnailsQuery);

            if(cursor.moveToNext()) {
                uri = cursor.getString(0);
            } else {
                uri = null;
            }

            cursor.close();
        } else if (thumbnailId != null && !thumbnailId.equals("-1")) {
            uri = null;
        }

        return uri;
    }

    public String getVideoUri(String videoId) {
        String uri = "";

        // A blank, null or "-1" ID yields "", and a missing row yields null.
        if (videoId != null && videoId.trim().length() > 0 && !videoId.equals("-1")) {
            String videosQuery = "select URI from " + VideoDatabase.videoTableName + " where _ID = " + videoId;

            Cursor cursor = database.query(videosQuery);

            if(cursor.moveToNext()) {
                uri = cursor.getString(0);
            } else {
                uri = null;
            }

            cursor.close();
        }

        return uri;
    }

    /**
     * Opens and orients the camera only when the static field is null, then always builds a new
     * recorder on it. Returns false on IllegalStateException; other exceptions propagate to the
     * caller. The preview is set up only when MainActivity.permit is true.
     */
    public boolean setupRecorder() {
        try {
            if (camera == null) {
                camera = Camera.open();

                WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                int displayRotation = windowManager.getDefaultDisplay().getRotation();

                Log.e("jdoe", "current mServiceCamera location : " + displayRotation);

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                boolean flip = sharedPreferences.getBoolean("video_flip_preference", false);

                if(flip) {
                    if (displayRotation == Surface.ROTATION_0) {
                        camera.setDisplayOrientation(270);
                    } else if (Surface.ROTATION_180 == displayRotation) {
                        camera.setDisplayOrientation(90);
                    } else if (Surface.ROTATION_90 == displayRotation) {
                        camera.setDisplayOrientation(180);
                    } else if (Surface.ROTATION_270 == displayRotation) {
                        camera.setDisplayOrientation(0);
                    }
                    previewView.setScaleX(-1);
                } else {
                    if (displayRotation == Surface.ROTATION_0) {
                        camera.setDisplayOrientation(90);
                    } else if (Surface.ROTATION_180 == displayRotation) {
                        camera.setDisplayOrientation(270);
                    } else if (Surface.ROTATION_90 == displayRotation) {
                        camera.setDisplayOrientation(0);
                    } else if (Surface.ROTATION_270 == displayRotation) {
                        camera.setDisplayOrientation(180);
                    }
                    previewView.setScaleX(1);
                }

                if (MainActivity.permit) {
                    Camera.Parameters cameraParameters = camera.getParameters();

                    List<Camera.Size> previewSizes = cameraParameters.getSupportedPreviewSizes();

                    // Takes the first supported preview size the camera lists and sets continuous
                    // video focus.
                    Camera.Size previewSize = previewSizes.get(0);
                    int previewWidth = previewSize.width;
                    int previewHeight = previewSize.height;

                    cameraParameters.setPreviewSize(previewWidth, previewHeight);
                    cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    camera.setParameters(cameraParameters);

                    try {
                        camera.setPreviewTexture(previewTexture);
                        camera.startPreview();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // A new recorder is built on every call, including from onStartCommand, and the one
            // before it is released. setCamera must come before the sources are set.
            if (mediaRecorder != null) {
                mediaRecorder.release();
            }
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setCamera(camera);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            boolean micOn = sharedPreferences.getBoolean("voice_recording_checkbox_preference", true);

            // With the mic on, the profile sets the output format, encoders and video size. With
            // it off, only the video source, 3GP format and H264 encoder are set, and no profile
            // applies.
            if (micOn) {
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                String resolutionSetting = sharedPreferences.getString("video_resolution_preference", "1");
                CamcorderProfile profile;

                // "1", the default, is 480p; "4" and any unknown value both use the highest
                // quality.
                if (resolutionSetting.equals("1")) {
                    profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
                } else if (resolutionSetting.equals("2")) {
                    profile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
                } else if (resolutionSetting.equals("3")) {
                    profile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
                } else if (resolutionSetting.equals("4")) {
                    profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
                } else {
                    profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
                }
                mediaRecorder.setProfile(profile);
            } else {
                mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            }

            ensureVideoDirectory();

            // One fixed path serves every recording; saveRecording renames the file after each
            // stop.
            String filename = AppPaths.videoDirectory + "recorded";
            mediaRecorder.setOutputFile(filename);
            boolean autolight = sharedPreferences.getBoolean("autolight_checkbox_preference", false);

            if(autolight) {
                // This also overwrites the start time fields, which the next start command sets
                // again.
                startTimeMillis = System.currentTimeMillis();
                startDate = new Date(startTimeMillis);
                int todayHour= startDate.getHours();
                // The torch goes on outside the hours 7 to 18: hour 18 stays off, while hour 19
                // and hour 6 turn it on.
                if(todayHour > 6 && todayHour <=18) {
                    //flashlight off
                } else {
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(parameters);
                }
            }
        } catch (IllegalStateException e) {
            return false;
        }

        return true;
    }
}
