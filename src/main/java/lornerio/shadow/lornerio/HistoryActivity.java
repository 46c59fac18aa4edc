/*
 * Shows the recorded videos as a list read from the video database, newest first, under a title
 * giving the megabytes used and the storage location. A tap plays a video, sometimes after an
 * interstitial ad whose close handler starts playback. A long press offers to copy the file into a
 * document the user picks; the picker result returns through onActivityResult to copyToUri.
 * Deletion runs through DeleteTask, which removes database rows and files off the main thread and
 * then refreshes the title. onStart opens the shared static database before loading the list, and
 * a db_updated broadcast reloads both the list and the title.
 */
package lornerio.shadow.lornerio;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import lornerio.shadow.lornerio.database.VideoDatabase;
import lornerio.shadow.lornerio.history.HistoryAdapter;
import lornerio.shadow.lornerio.history.VideoItem;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Date;

// 히스토리 보여주는 화면
public class HistoryActivity  extends AppCompatActivity {

    // 비디오목록을 관리하는 데이터베이스
    public static VideoDatabase database;
    /**
     * Holds the URI field of the last tapped item; onAdClosed reads it again, so playback after an
     * interstitial uses the item tapped before the ad appeared.
     */
    String selectedUri = "";
    /**
     * Probability that a tap tries an interstitial first: a Math.random() draw below 0.5 picks the
     * ad path, so about half of all taps.
     */
    private float interstitialChance = 0.5f;
    /**
     * Mirrors the Select All toggle; it flips on each press and is reset to false when selection
     * mode ends, so the next press selects everything again.
     */
    private boolean allSelected = false;
    /**
     * Static, so it is shared by every instance. The swipe-selection path sets it, and the
     * DeleteTask.onPostExecute that finds it true shows one toast and clears it.
     */
    private static boolean deleteCompleted;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it reloads the list only while the
     * activity exists.
     */
    private final BroadcastReceiver dbUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent filter already limits the action; this check is a second guard before the
            // list and title are rebuilt.
            if(intent.getAction().equals("db_updated")){
                // when it receives the broadcast signal, update the video list
                loadVideos();
                updateTitle();
            }
        }
    };

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        // Pairs with the registerReceiver call in onCreate, which is the only registration.
        if(dbUpdateReceiver != null){ unregisterReceiver(dbUpdateReceiver); }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The banner follows the activity lifecycle: paused here, resumed in onResume, destroyed
        // in onDestroy.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    // 비디오 목록 어댑터
    HistoryAdapter adapter;

    // 비디오 목록 뷰
    ListView videoList;

    // 전면광고
    private InterstitialAd interstitialAd;

    // 배너광고
    private AdView adView;

    // activity context
    Context context;

    TextView titleView;
    ImageButton removeButton;
    private LinearLayout removeButtonLayout;
    private Button selectAllButton;
    private Button removeConfirmButton;

    /**
     * Path of the file to copy. launchCreateDocument stores it before the picker opens, and
     * copyToUri reads it when the result arrives in a later callback.
     */
    private String sourcePath = "";

    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to recognise
     * this picker's result.
     */
    private  int createDocumentRequest = 43;

    /**
     * Kept in fields so copyToUri can close the descriptor and stream after the transfer, or when
     * the source file cannot be opened.
     */
    private ParcelFileDescriptor outputDescriptor = null;
    private FileOutputStream outputStream = null;

    // field used to keep the selected datetime
    String selectedDate = "";

    /**
     * Runs deleteVideoEntry on a background thread; onPostExecute runs on the main thread, where
     * the toast and the title refresh happen. The parameters are, in order, the list row id, the
     * video file name and the thumbnail file name.
     */
    class DeleteTask extends AsyncTask<String, String, String> {
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            String listId = params[0];
            String videoUri = params[1];
            String thumbUri = params[2];

            deleteVideoEntry(listId, videoUri, thumbUri);

            return "";
        }

        protected void onProgressUpdate(String... progress) {

        }

        protected void onPostExecute(String result) {
            // Clearing the flag means a later task shows no toast unless the flag is set again.
            // The title is refreshed after every task so the used megabytes drop.
            if(deleteCompleted){
                Toast.makeText(context, R.string.delete_msg, Toast.LENGTH_SHORT).show();
                deleteCompleted = false;
            }
            updateTitle();
        }

        protected void onCancelled() {
        }
    }

    // 삭제
    private void deleteVideoEntry(String listId, String videoFileName, String thumbnailFileName) {
        // 목록 DB에서 삭제
        String sql = "delete from " + VideoDatabase.videoTableName + " where URI = '" + videoFileName + "'";
        // The steps run in order: the video row by file name, the video file, the thumbnail row,
        // the thumbnail file, then the list row by its _id. Each database step is skipped when
        // database is null, but the files are still removed.
        if (HistoryActivity.database != null) {
            HistoryActivity.database.execute(sql);
        }

        // delete actual video file
        File videoFile = new File(AppPaths.videoDirectory + videoFileName);
        // The file name is joined directly onto the AppPaths directory string, so it must be
        // relative to that directory. A file already missing is skipped, not treated as an error.
        if (videoFile.exists()) {
            videoFile.delete();
        }

        // delete the thumbnail data
        // 목록 DB에서 삭제
        sql = "delete from " + VideoDatabase.thumbnailTableName + " where URI = '" + thumbnailFileName + "'";
        if (HistoryActivity.database != null) {
            HistoryActivity.database.execute(sql);
        }

        // delete actual thumbnail file
        File thumbnailFile = new File(AppPaths.thumbnailDirectory + thumbnailFileName);
        if (thumbnailFile.exists()) {
            thumbnailFile.delete();
        }

        // delete the video entry row from the list
        sql = "delete from " + VideoDatabase.listTableName + " where _id = '" +  listId + "'";
        if (HistoryActivity.database != null) {
            HistoryActivity.database.execute(sql);
        }
    }

    // get the used space of the current storage, the value should be in MegaBytes
    private String getUsedSpaceMb() {
        // figure out used space
        String usedSpace = "0";    // default value of used space in megabytes
        long space = 0;
        File thumbDirectory = new File(AppPaths.thumbnailDirectory);
        File videoDirectory = new File(AppPaths.videoDirectory);
        long sizeThumbDirectory = getDirectorySize(thumbDirectory);
        long sizeVideoDirectory = getDirectorySize(videoDirectory);
        space = sizeThumbDirectory+sizeVideoDirectory;
        // Integer division by 1024 twice turns bytes into whole megabytes, rounding down. For
        // example, 1,500,000 bytes becomes 1464 and then 1, and anything under 1,048,576 bytes
        // shows "0".
        if (space != 0) {
            space = space/1024;
            space = space/1024;
            usedSpace = String.valueOf(space);
        }

        return usedSpace;
    }

    private String getStorageLocationName(){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(HistoryActivity.this);
        // A value of "1", also the default when unset, means internal memory; any other number is
        // shown as external memory.
        String storagePath = sharedPref.getString("storage_path_preference", "1");
        int pathNo = Integer.valueOf(storagePath).intValue();
        String locationName = "";
        if(pathNo == 1){ locationName = this.getString(R.string.inner_memory); }
        else { locationName = this.getString(R.string.outer_memory); }
        return locationName;
    }

    /**
     * Sums file lengths under dir, recursing into subdirectories. A plain file returns its own
     * length, and a path that is neither a file nor a directory returns 0. getUsedSpaceMb calls it
     * for both storage directories.
     */
    public static long getDirectorySize(File dir) {
        long size = 0;

        if (dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                size += file.isFile() ? file.length() : getDirectorySize(file);
            }
        } else if (dir.isFile()) {
            size += dir.length();
        }

        return size;
    }

    private void showSaveToGalleryDialog(final String fileName){
        // 갤러리에 저장할 건 지 물어보기
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HistoryActivity.this);
        // Not cancelable, so only the two buttons close it. Confirm opens the document picker; any
        // exception from that is swallowed so the dialog still closes.
        alertDialogBuilder.setMessage(getString(R.string.save_to_gallary))
                .setCancelable(false)
                // '확인' 을 눌렀을 경우 동작하는 부분
                .setPositiveButton(getString(R.string.confirm),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int idx) {
                        try {

                            // A bare file name is joined onto the video directory, as in
                            // playVideo; a full path is kept as it is.
                            launchCreateDocument(AppPaths.isLocalFileName(fileName) ? AppPaths.videoDirectory + fileName : fileName);
                        } catch (Exception ee) { }
                        dialog.cancel();
                    }
                })
                // '취소' 를 눌렀을경우
                .setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    private void launchCreateDocument(String videoPath) {
        try {
            // The suggested name is selectedDate, as reformatted by the long-press handler,
            // followed by "_BLACKBOX.mp4"; the user may change it in the picker.
            String fileName = selectedDate + "_BLACKBOX.mp4";
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            // Stored before the picker starts because copyToUri runs only once the result comes
            // back.
            sourcePath = videoPath;
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("video/mp4");
            intent.putExtra(Intent.EXTRA_TITLE, fileName);

            startActivityForResult(intent, createDocumentRequest);
        }
        catch(Exception ee){ ee.printStackTrace(); }
    }
    private void updateTitle(){
        // Recomputed on each call by walking both directories, so the figure reflects deletes and
        // db_updated broadcasts.
        String usedSpace = getUsedSpaceMb();
        String titleText = getResources().getString(R.string.history) + " | " +
                usedSpace + " MB " + getResources().getString(R.string.used) +
                " (" + getStorageLocationName() + ")";
        titleView.setText(titleText);
    }

    /**
     * Queues the same background deletion used by the swipe selection; the arguments are the list
     * row id, the video file name and the thumbnail file name.
     */
    public void startDeleteTask(String listId, String videoFileName, String thumbnailFileName){
        new DeleteTask().execute(listId, videoFileName, thumbnailFileName);
    }
    // 썸네일의 유알아엘 읽어오기
    public String getThumbnailUri(String thumbnailIdx) {
        String thumbnailUri = null;
        String sql = null;
        // Returns "" when no thumbnail is linked (null or "-1"), null when the id matches no row,
        // and the stored URI otherwise. The database must already be open, as loadVideos checks
        // before calling.
        if((thumbnailIdx != null) && (!thumbnailIdx.equals("-1"))) {
            sql = "select URI from " + VideoDatabase.thumbnailTableName + " where _ID = " + thumbnailIdx;
        }
        else {
            sql = null;
            thumbnailUri = "";
        }
        if(sql != null) {
            Cursor thumbnailCursor = HistoryActivity.database.query(sql);
            if (thumbnailCursor.moveToNext()) {
                thumbnailUri = thumbnailCursor.getString(0);
            }
            thumbnailCursor.close();
        }
        return thumbnailUri;
    }

    // get the video's Uri
    public String getVideoUri(String videoIdx) {
        String uri = null;
        String sql = null;
        // Works like getThumbnailUri, except that a blank id also counts as no video and returns
        // "".
        if((videoIdx != null)&&(videoIdx.trim().length() > 0) && (!videoIdx.equals("-1"))) {
            sql = "select URI from " + VideoDatabase.videoTableName + " where _ID = " + videoIdx;
        }
        else {
            sql = null;
            uri = "";
        }

        if(sql != null) {
            Cursor videoCursor = HistoryActivity.database.query(sql);
            if (videoCursor.moveToNext()) {
                uri = videoCursor.getString(0);
            }
            videoCursor.close();
        }
        return uri;
    }

    // 비디오 목록을 읽어서 보여주기
    public int loadVideos() {

        // -1 means the database or the cursor was missing; otherwise this is the number of rows
        // loaded.
        int count = -1;
        if (HistoryActivity.database != null) {
            // The descending INPUT_DATE order puts the newest recording first.
            String sql = "select _id, INPUT_DATE, ADDRESS_TEXT, ID_VIDEO, ID_THUMBNAIL, ID_DURATION from VIDEO_LIST"
                    + " order by INPUT_DATE desc";

            Cursor cursor = HistoryActivity.database.query(sql);
            if (cursor != null) {
                count = cursor.getCount();

                // Clearing first keeps a reload triggered by db_updated from duplicating rows.
                adapter.clearItems();

                for (int i = 0; i < count; i++) {
                    // Calling moveToNext inside the count loop visits each row exactly once.
                    cursor.moveToNext();
                    String videoUri = "";
                    String thumbnailUri = null;

                    // video list index within the VIDEO_LIST table
                    String idx = cursor.getString(0);

                    // datetime field
                    // change the datetime string into approriate form
                    String dateStr = cursor.getString(1);
                    // Null dates, or dates of 10 characters or fewer, show as empty; a parse
                    // failure keeps the raw string. The language code stored in onCreate picks the
                    // Korean or the default display format.
                    if((dateStr != null)&&(dateStr.length() > 10)) {
                        try {
                            Date inputDate = AppPaths.inputDateFormat.parse(dateStr);
                            if (AppPaths.language.equals("ko")) {
                                dateStr = AppPaths.koreanDateFormat.format(inputDate);
                            } else {
                                dateStr = AppPaths.defaultDateFormat.format(inputDate);
                            }
                        } catch (Exception eex) {
                            eex.printStackTrace();
                        }
                    }
                    else{ dateStr = "";}

                    // location name
                    String addressText = cursor.getString(2);

                    // Uri fields
                    String videoIdx = cursor.getString(3);
                    String thumbnailIdx = cursor.getString(4);
                    // duration text
                    String durationStr = cursor.getString(5);

                    // Each row triggers two further queries to turn the stored ids into URIs.
                    videoUri = getVideoUri(videoIdx);

                    thumbnailUri = getThumbnailUri(thumbnailIdx);
                    // add data within the adapter
                    adapter.addItem(new VideoItem(idx, dateStr, addressText, videoIdx, videoUri, thumbnailIdx, thumbnailUri, durationStr));
                }
                cursor.close();
            }

            // Runs after every load while the database is set, so the list view redraws from the
            // rebuilt items.
            adapter.notifyDataSetChanged();
        }

        return count;
    }


    // open the database
    public void openDatabase() {
        // Stored in a static field so DeleteTask and the lookup methods share one handle. onStart
        // calls this before every loadVideos.
        HistoryActivity.database = VideoDatabase.getInstance(this);
        HistoryActivity.database.open();
    }

    public void setRemoveConfirmEnabled(boolean enable){
        this.removeConfirmButton.setEnabled(enable);
    }
    // 비디오 플레이 하기
    public void playVideo(String videoUriStr) {
        // 비디오 보여주는 화면 가기
        Intent intent = new Intent(this, VideoPlayActivity.class);

        // decide whether the video Uri string is related with internal storage or outer memory
        if(AppPaths.isLocalFileName(videoUriStr)){ videoUriStr = AppPaths.videoDirectory + videoUriStr; }

        // The player receives the full path, or the original string, under the key URI_VIDEO.
        intent.putExtra("URI_VIDEO", videoUriStr);

        startActivity(intent);
    }

    public void copyToUri(Intent resultData){
        // source 파일을 resultData의 URI로 복사하기
        Uri uri= resultData.getData();
        FileChannel source = null;
        FileChannel destination= null;

        try {
            // Mode "w" opens the picked document for writing. If it cannot be opened, the method
            // returns and nothing is copied.
            outputDescriptor= context.getContentResolver().openFileDescriptor(uri, "w");
            outputStream=new FileOutputStream(outputDescriptor.getFileDescriptor());
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        FileInputStream sourceInputStream;
        File sourceFile= new File(sourcePath);

        try {
            sourceInputStream = new FileInputStream(sourceFile);
            // uri에 연결되는 데이터 오브젝트.
            source = sourceInputStream.getChannel(); //from filepath
            destination = outputStream.getChannel(); //to the document chosen by the user
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            // Without a source nothing is copied, and the chosen document is closed here.
            try {
                outputDescriptor.close();
            } catch (IOException ee) {
                ee.printStackTrace();
            }
            return;
        }

        try {
            // Copies from position 0 through the source's full size into the channel of the chosen
            // document.
            source.transferTo(0,source.size(), destination);
        }
        catch (IOException e) {
            e.printStackTrace();
            // The finally block still closes the files, and no success message is shown.
            return;
        }
        finally{
            // Closes both channels, the stream and the descriptor; this runs after a successful
            // transfer and after a failed one.
            if(source != null) {
                try {
                    source.close();
                    destination.close();
                    outputStream.close();
                    outputDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Shown only when the transfer completed without an exception.
        Toast.makeText(context, R.string.copy_msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Only the picker started by launchCreateDocument is handled here; a cancelled picker
        // copies nothing.
        if(requestCode == createDocumentRequest) {
            if(resultCode != RESULT_OK) {
                return;
            }

            // source 파일을 resultData의 URI로 복사하기
            copyToUri(resultData);
        }
    }

    // 액티비티 시작할 때
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any list load, so updates that arrive while the screen exists are
        // picked up. Only senders that hold the app's own signature permission reach it.
        registerReceiver(dbUpdateReceiver, new IntentFilter("db_updated"), getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(Color.BLACK);
        }

        // 레이아웃 뷰 설정
        setContentView(R.layout.history_layout);
        titleView = findViewById(R.id.toolbar_title_1);
        // 타이틀 바 설정
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
        actionBar.setDisplayShowTitleEnabled(false);
        // The title is filled before context and language are set; updateTitle depends on neither
        // of them.
        updateTitle();

        context = this;
        // This language code selects the Korean or default date formats in loadVideos and in the
        // long-press handler.
        AppPaths.language = this.getResources().getConfiguration().locale.getLanguage();

        // 영상목록을 표시하는 리스트 뷰
        // 만들어둔 어댑터로 가서 표출하기
        videoList = findViewById(R.id.video_list);
        adapter = new HistoryAdapter(this, this);
        videoList.setAdapter(adapter);
        videoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int position,final long id) {
                VideoItem item = (VideoItem) parent.getAdapter().getItem(position) ;

                // 선택된 아이템의 uri를 가져온다.
                selectedUri = item.getField(3);

                // 50% 확률로 인터스팁셜 광고 갈 아이템과 안갈 아이템을 정함
                double num = Math.random();
                // With interstitialChance at 0.5, a draw of 0.3 gives r = 1 (try the ad), and a
                // draw of 0.7 gives -1 (play at once).
                int r = (num < interstitialChance) ? 1 : -1;

                if (r == 1) {
                    // When the ad shows, playback waits for onAdClosed. If no ad is loaded, the
                    // video plays straight away, so the tap is not lost.
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    } else {
                        Log.e("jdoe", "mInterstitialAd is not loaded");
                        if (!selectedUri.equals("")) { playVideo(selectedUri); }

                    }
                } else {
                    if (!selectedUri.equals("")) { playVideo(selectedUri); }
                }

            }
        });

        // video를 길게 눌렀을 때 그에 대한 처리의 내용
        videoList.setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, final long id) {
                        try {
                            VideoItem item = (VideoItem) parent.getAdapter().getItem(position);
                            String fileName = item.getField(3);

                            // The date at field 0 is parsed back with the display format that
                            // matches the language, then reformatted for a file name. If parsing
                            // fails, selectedDate keeps the displayed text.
                            selectedDate = item.getField(0);

                            try {
                                Date inputDate = null;
                                if (AppPaths.language.equals("ko")) {
                                    inputDate = AppPaths.koreanDateFormat.parse(selectedDate);
                                } else {
                                    inputDate = AppPaths.defaultDateFormat.parse(selectedDate);
                                }
                                selectedDate = AppPaths.fileNameDateFormat.format(inputDate);
                            } catch (Exception eex) {
                                eex.printStackTrace();
                            }

                            showSaveToGalleryDialog(fileName);
                        }
                        catch(Exception ee){}
                        // Returning true consumes the long press, so the regular click listener
                        // does not also fire.
                        return true;}
                });

        //Remove 버튼을 cling 리스너

        removeButton = findViewById(R.id.toolbar_remove);
        removeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Toggles selection mode. Leaving it hides the confirm bar, clears the selection
                // and resets allSelected.
                if(adapter.isSelectionMode()) {
                    removeButton.setImageResource(R.drawable.ic_delete);
                    removeButtonLayout.setVisibility(View.GONE);
                    adapter.setSelectionMode(false);
                    adapter.clearSelection();
                    allSelected = false;
                }
                else{
                    removeButton.setImageResource(R.drawable.ic_delete_pressed);
                    removeButtonLayout.setVisibility(View.VISIBLE);
                    adapter.setSelectionMode(true);
                }
                adapter.notifyDataSetChanged();
            }
        });

        //리무브 컨펌 선택과 해제하는 레이아웃
        removeButtonLayout = findViewById(R.id.remove_btn_layout);
        selectAllButton = findViewById(R.id.select_all);
        removeConfirmButton = findViewById(R.id.remove_confirm);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Flips the toggle, so successive presses alternate between selecting and
                // deselecting every item.
                allSelected = allSelected ? false : true;
                adapter.selectAll(allSelected);
            }
        });
        removeConfirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // deleteSelectedItems reports whether anything was deleted, and the toast appears
                // only in that case.
                if(adapter.deleteSelectedItems()){
                    Toast.makeText(context, R.string.delete_msg, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // canSelect admits every position; a completed multi-select gesture deletes the chosen
        // items from the list and from storage.
        MultiSelectTouchListener listener = new MultiSelectTouchListener(videoList, new MultiSelectTouchListener.SelectionCallback() {
            @Override
            public boolean canSelect(int position) {
                return true;
            }

            @Override
            public void onItemsSelected(ListView listView, int[] positions) {
                // 선택된 항목들을 목록과 저장소에서 삭제
                for (int k = 0; k < positions.length; ++k) {
                    int position = positions[k];
                    // Each item is looked up by position and removed from the adapter, and its
                    // rows and files are then deleted in a DeleteTask.
                    VideoItem item = (VideoItem) adapter.getItem(position) ;
                    String listId = item.getId();
                    String videoFilePath = item.getField(3);
                    String thumbnailFilePath = item.getField(5);

                    // delete selected list item
                    adapter.removeItem(item);
                    new DeleteTask().execute(listId, videoFilePath, thumbnailFilePath);
                    // Set after the task is queued; DeleteTask.onPostExecute reads it to decide
                    // whether to show the delete toast.
                    deleteCompleted = true;
                }
                adapter.notifyDataSetChanged();
            }
        });

        // The same listener object receives touch events directly and scroll events through
        // getScrollListener.
        videoList.setOnTouchListener(listener);
        videoList.setOnScrollListener(listener.getScrollListener());

        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // 전면광고 로드
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() { }

            @Override
            public void onAdClosed() {
                if (!selectedUri.equals("")) { playVideo(selectedUri); }
                // Reloads after each close so a later tap can show a fresh ad; playback of the
                // tapped video starts first.
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdFailedToLoad(int errorCode) { }

            @Override
            public void onAdLeftApplication() { }

            @Override
            public void onAdOpened() { }

            @Override
            public void onAdLoaded() { }
        });

    }

    @Override
    protected void onStart() {
        // Order matters: without an open database, loadVideos returns -1 and shows nothing. Doing
        // this on every start reloads the list after returning from the player or the picker.
        openDatabase();

        // 비디오 목록 보여주기
        loadVideos();

        super.onStart();
    }
}
