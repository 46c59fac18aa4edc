/*
 * Tests the history screen on recordings made through the app itself. setUp records twice, a
 * second apart, then reads the stored video and thumbnail file names newest first, so index 0 of
 * videos and thumbnails is the newer recording and also row 0 of the list. The helpers open the
 * screen through the main screen's button, build row views straight from the adapter, count
 * database rows, drive the export dialog and draw swipes; the tests check the list, playback,
 * export, deletion in select mode and by swipe, and reloading after a new recording.
 */
package lornerio.shadow.lornerio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.Retriever.class)
public class HistoryActivityTest {
    private MainActivity main;
    /**
     * Bare file names under AppPaths.videoDirectory, newest first; thumbnails holds the matching
     * names under the thumbnail directory.
     */
    private final List<String> videos = new ArrayList<>();
    private final List<String> thumbnails = new ArrayList<>();

    /** Two recordings that the app saves, a second apart: 1 MB made first, then a small one. */
    @Before
    public void setUp() throws Exception {
        Phone.usedPhone();
        main = Phone.launchMain().get();
        Phone.startService();
        // The third argument shows up as the row's duration in milliseconds: 65000 is 1 minute 5
        // seconds. The fourth is the file size in bytes, so this file counts as 1 MB in the title.
        Phone.record(main, "older", 65000, 1024 * 1024);
        // The stored date has whole seconds only, so the pause keeps the two INPUT_DATE values
        // apart and the newest-first order unambiguous.
        Thread.sleep(1100);
        Phone.record(main, "newer", 3725000, 100);
        // Each VIDEO_LIST entry is joined to its video and thumbnail rows through ID_VIDEO and
        // ID_THUMBNAIL.
        Cursor cursor = VideoRecorderService.database.query("select V.URI, T.URI from VIDEO_LIST L, VIDEO V, THUMBNAIL T"
                + " where V._id = L.ID_VIDEO and T._id = L.ID_THUMBNAIL order by L.INPUT_DATE desc");
        while (cursor.moveToNext()) {
            videos.add(cursor.getString(0));
            thumbnails.add(cursor.getString(1));
        }
        cursor.close();
    }

    private HistoryActivity openHistory() {
        main.findViewById(R.id.historyBtn).performClick();
        Intent intent = Phone.started(HistoryActivity.class);
        // Built from the intent the main screen started, as the device would do it.
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
        // Forget what was started before, such as the main screen's permission request.
        while (shadowOf(history).getNextStartedActivity() != null
                || shadowOf(history).getNextStartedActivityForResult() != null) {
            continue;
        }
        return history;
    }

    private static View row(HistoryActivity history, int position) {
        ListView list = history.findViewById(R.id.video_list);
        // A null convertView makes the adapter build a fresh row, so each call reflects the
        // current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int count(String table) {
        // The table name is pasted into the query, so callers pass only the fixed names
        // VIDEO_LIST, VIDEO and THUMBNAIL.
        Cursor cursor = HistoryActivity.database.query("select count(*) from " + table);
        cursor.moveToNext();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /** Long-presses the row, confirms the save, and gives the document request that follows. */
    private static Intent confirmExport(HistoryActivity history, int position) {
        ListView list = history.findViewById(R.id.video_list);
        // The long-click listener is called directly, with the row's position also passed as its
        // id.
        list.getOnItemLongClickListener().onItemLongClick(list, row(history, position), position, position);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        // The document request is the intent the screen started for a result.
        return shadowOf(history).getNextStartedActivityForResult().intent;
    }

    private String inputDate(int position) throws Exception {
        // Same newest-first order as the list, so a position here matches the row at that
        // position.
        Cursor cursor = HistoryActivity.database.query("select INPUT_DATE from VIDEO_LIST order by INPUT_DATE desc");
        cursor.moveToPosition(position);
        String date = cursor.getString(0);
        cursor.close();
        return date;
    }

    @Test
    public void listShowsRecordingsNewestFirstWithTitle() throws Exception {
        // Only the newest recording's file is removed; its row stays in the list but shows at half
        // opacity.
        new File(AppPaths.videoDirectory + videos.get(0)).delete();
        HistoryActivity history = openHistory();

        assertEquals(2, ((ListView) history.findViewById(R.id.video_list)).getAdapter().getCount());
        View newest = row(history, 0);
        assertEquals(AppPaths.defaultDateFormat.format(AppPaths.inputDateFormat.parse(inputDate(0))), text(newest, R.id.itemDate));
        assertEquals(main.getString(R.string.location_not_available), text(newest, R.id.itemText));
        // 3725000 ms is 1 hour 2 minutes 5 seconds, shown with a trailing space.
        assertEquals("1시 2분 5초 ", text(newest, R.id.itemDuration));
        assertNotNull(((BitmapDrawable) ((ImageView) newest.findViewById(R.id.itemPhoto)).getDrawable()).getBitmap());
        assertEquals(0.5f, newest.findViewById(R.id.videoViewItem).getAlpha(), 0f);
        assertEquals("0시 1분 5초 ", text(row(history, 1), R.id.itemDuration));
        assertEquals(1f, row(history, 1).findViewById(R.id.videoViewItem).getAlpha(), 0f);
        // Only the older 1 MB file is still on disk after the deletion above, so the title reports
        // 1 MB.
        assertEquals("History | 1 MB used (internal storage)", text(history.getWindow().getDecorView(), R.id.toolbar_title_1));
    }

    @Test
    public void koreanDatesRoundTripToTheFileName() throws Exception {
        // A Korean configuration makes the rows use koreanDateFormat.
        RuntimeEnvironment.setQualifiers("ko");
        HistoryActivity history = openHistory();
        String date = text(row(history, 0), R.id.itemDate);
        assertEquals(AppPaths.koreanDateFormat.format(AppPaths.inputDateFormat.parse(inputDate(0))), date);

        Intent create = confirmExport(history, 0);
        // The file name comes from the stored date through fileNameDateFormat, not from the Korean
        // text shown in the row.
        String fileName = AppPaths.fileNameDateFormat.format(AppPaths.inputDateFormat.parse(inputDate(0)));
        assertEquals(fileName + "_BLACKBOX.mp4", create.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void tapPlaysTheRecording() {
        HistoryActivity history = openHistory();
        ListView list = history.findViewById(R.id.video_list);
        list.performItemClick(row(history, 0), 0, 0);

        Intent play = shadowOf(history).getNextStartedActivity();
        // The player gets the full path: the video directory followed by the stored bare name.
        assertEquals(AppPaths.videoDirectory + videos.get(0), play.getStringExtra("URI_VIDEO"));
        VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, play).setup().get();
        // VideoPlayActivity makes its VideoView the whole content, so it is the content view's
        // first child.
        VideoView video = (VideoView) ((android.view.ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(AppPaths.videoDirectory + videos.get(0), shadowOf(video).getVideoPath());
    }

    @Test
    public void longPressSavesACopyToThePickedDocument() throws Exception {
        HistoryActivity history = openHistory();
        ListView list = history.findViewById(R.id.video_list);
        list.getOnItemLongClickListener().onItemLongClick(list, row(history, 1), 1, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling the dialog must not ask for a document.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        assertNull(shadowOf(history).getNextStartedActivityForResult());

        Intent create = confirmExport(history, 1);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        String fileName = AppPaths.fileNameDateFormat.format(AppPaths.inputDateFormat.parse(inputDate(1)));
        assertEquals(fileName + "_BLACKBOX.mp4", create.getStringExtra(Intent.EXTRA_TITLE));

        File picked = new File(history.getCacheDir(), "picked.mp4");
        // The picked document comes back as a file URI, and the screen writes the copy there.
        shadowOf(history).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The copy must match the recording byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(AppPaths.videoDirectory + videos.get(1)).toPath()),
                Files.readAllBytes(picked.toPath()));
        assertEquals(history.getString(R.string.copy_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCopyThatCannotBeMadeShowsNoSuccess() {
        HistoryActivity history = openHistory();
        Intent create = confirmExport(history, 0);

        // The picked document can't be written, then the recording's file is gone.
        File nowhere = new File(history.getCacheDir(), "gone/picked.mp4");
        shadowOf(history).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(nowhere)));
        new File(AppPaths.videoDirectory + videos.get(0)).delete();
        File picked = new File(history.getCacheDir(), "picked.mp4");
        shadowOf(history).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // A file that was never written has length 0, the same as an empty one.
        assertEquals(0, picked.length());
        assertNotEquals(history.getString(R.string.copy_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteModeSelectsAllAndDeletesRowsAndFiles() {
        HistoryActivity history = openHistory();
        View remove = history.findViewById(R.id.toolbar_remove);
        // The toolbar button turns select mode on, showing the confirm bar and a check box in each
        // row.
        remove.performClick();
        assertEquals(View.VISIBLE, history.findViewById(R.id.remove_btn_layout).getVisibility());
        assertEquals(View.VISIBLE, row(history, 0).findViewById(R.id.select_box).getVisibility());

        history.findViewById(R.id.select_all).performClick();
        // Selecting every row enables the confirm button.
        assertTrue(history.findViewById(R.id.remove_confirm).isEnabled());
        history.findViewById(R.id.remove_confirm).performClick();
        Phone.idle();

        assertEquals(0, ((ListView) history.findViewById(R.id.video_list)).getAdapter().getCount());
        assertEquals(history.getString(R.string.delete_msg), ShadowToast.getTextOfLatestToast());
        // Deletion empties all three tables, not just the list, and removes both video and
        // thumbnail files.
        assertEquals(0, count("VIDEO_LIST"));
        assertEquals(0, count("VIDEO"));
        assertEquals(0, count("THUMBNAIL"));
        for (int i = 0; i < 2; i++) {
            assertFalse(new File(AppPaths.videoDirectory + videos.get(i)).exists());
            assertFalse(new File(AppPaths.thumbnailDirectory + thumbnails.get(i)).exists());
        }
        // No recording file is left, so the title reports 0 MB.
        assertEquals("History | 0 MB used (internal storage)", text(history.getWindow().getDecorView(), R.id.toolbar_title_1));

        // A second press leaves select mode and hides the confirm bar.
        remove.performClick();
        assertEquals(View.GONE, history.findViewById(R.id.remove_btn_layout).getVisibility());
    }

    @Test
    public void selectAllAfterTickingTheLastRowStillDeletesEveryRow() {
        HistoryActivity history = openHistory();
        history.findViewById(R.id.toolbar_remove).performClick();
        // Ticking a row before select all must not leave that row unticked afterwards.
        row(history, 1).findViewById(R.id.select_box).performClick();
        history.findViewById(R.id.select_all).performClick();
        history.findViewById(R.id.remove_confirm).performClick();
        Phone.idle();

        assertEquals(0, ((ListView) history.findViewById(R.id.video_list)).getAdapter().getCount());
        assertEquals(history.getString(R.string.delete_msg), ShadowToast.getTextOfLatestToast());
    }

    /** A finger drawn across the row shown at the given place. */
    private static void swipe(ListView list, int child) {
        View row = list.getChildAt(child);
        // Vertical middle of the row, so every sample of the swipe falls on the same row.
        float y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // x goes 10, 120, 300 with y fixed, so the movement is purely horizontal once it is past
        // the slop.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 120, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, 300, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 150, MotionEvent.ACTION_UP, 300, y, 0));
        Phone.idle();
    }

    @Test
    public void deleteAfterASwipeTookTheLastTickedRowStillDeletesTheOthers() {
        HistoryActivity history = openHistory();
        history.findViewById(R.id.toolbar_remove).performClick();
        row(history, 0).findViewById(R.id.select_box).performClick();
        row(history, 1).findViewById(R.id.select_box).performClick();
        // The swipe removes row 1 while it is ticked; confirm must then still delete the other
        // ticked row.
        swipe(history.findViewById(R.id.video_list), 1);
        // Counting toasts first lets the test require exactly one new toast from the delete.
        int toasts = ShadowToast.shownToastCount();
        history.findViewById(R.id.remove_confirm).performClick();
        Phone.idle();

        assertEquals(0, count("VIDEO_LIST"));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(history.getString(R.string.delete_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void swipeAcrossARowDeletesIt() {
        HistoryActivity history = openHistory();
        ListView list = history.findViewById(R.id.video_list);
        swipe(list, 0);

        // Only the swiped newest row goes: its file is gone, the older file stays, and no player
        // opens, so the swipe was not taken as a tap.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, count("VIDEO_LIST"));
        assertFalse(new File(AppPaths.videoDirectory + videos.get(0)).exists());
        assertTrue(new File(AppPaths.videoDirectory + videos.get(1)).exists());
        assertNull(shadowOf(history).getNextStartedActivity());
    }

    @Test
    public void newRecordingReloadsTheList() throws Exception {
        HistoryActivity history = openHistory();
        // A recording made while the screen is open reloads it: three rows, and two 1 MB files
        // plus 100 bytes give 2 MB.
        Phone.record(main, "latest", 1000, 1024 * 1024);
        assertEquals(3, ((ListView) history.findViewById(R.id.video_list)).getAdapter().getCount());
        assertEquals("History | 2 MB used (internal storage)", text(history.getWindow().getDecorView(), R.id.toolbar_title_1));
    }
}
