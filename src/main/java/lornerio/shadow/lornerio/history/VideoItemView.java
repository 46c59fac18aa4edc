/*
 * Shows one history row, built by inflating a layout into this LinearLayout. Each time the row is
 * shown or reused, the adapter fills it through setColumn, setMediaState and bindSelection. In
 * selection mode bindSelection shows a checkbox, and on API 23 and above it tints selected rows
 * with a foreground colour. Checking or unchecking the box adds or removes the item in the
 * adapter's shared selection list and asks the adapter to update the activity. The row owns its
 * decoded thumbnail bitmap and recycles it when it is rebound.
 */
package lornerio.shadow.lornerio.history;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import lornerio.shadow.lornerio.AppPaths;
import lornerio.shadow.lornerio.R;

import java.io.File;
import java.util.List;

public class VideoItemView extends LinearLayout {
    private Context context;
    private ImageView photoView;
    private TextView dateView;
    private TextView textView;
    private TextView durationView;
    private CheckBox selectBox;
    private ConstraintLayout rootLayout;
    /**
     * Kept so the previous bitmap can be recycled before the next one is decoded into this reused
     * row.
     */
    Bitmap thumbnail;


    public VideoItemView(Context context) {
        super(context);

        this.context = context;

        // Layout File Inflation
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, the layout's views become children of this view, so
        // findViewById below can find them.
        inflater.inflate(R.layout.video_listitem, this, true);

        photoView = findViewById(R.id.itemPhoto);
        dateView = findViewById(R.id.itemDate);
        textView = findViewById(R.id.itemText);
        durationView = findViewById(R.id.itemDuration);
        selectBox = findViewById(R.id.select_box);
        rootLayout = findViewById(R.id.videoViewItem);
    }

    public void setColumn(int index, String text) {
        switch (index) {
            case 0:
                dateView.setText(text);
                break;

            case 1:
                textView.setText(text);
                break;

            case 2:
                // Frees the old pixels. setImageBitmap replaces the recycled bitmap right below,
                // so the ImageView never draws it.
                if (thumbnail != null) {
                    thumbnail.recycle();
                }
                //사진 불러오기
                BitmapFactory.Options option = new BitmapFactory.Options();
                // Decodes at one eighth of the width and height, which is 1/64 of the pixels; for
                // example, a 1920×1080 file becomes 240×135.
                option.inSampleSize = 8;
                // decodeFile returns null for a missing or unreadable file, and the image view is
                // then cleared.
                thumbnail = BitmapFactory.decodeFile(AppPaths.thumbnailDirectory + text, option);
                photoView.setImageBitmap(thumbnail);
                break;

            case 3:
                durationView.setText(text);
                break;

            default:
                // Only indices 0 to 3 are valid.
                throw new IllegalArgumentException();
        }

    }

    /**
     * Dims the row whose video file is gone from the video directory.
     */
    public void setMediaState(String videoFileName) {
        // A missing file gives alpha 0.5; an existing file gives 1.0.
        rootLayout.setAlpha(new File(AppPaths.videoDirectory + videoFileName).exists() ? 1.0f : 0.5f);
    }

    public void bindSelection(boolean selectionMode, VideoItem item, List<VideoItem> items, HistoryAdapter adapter) {
        int sdk_ver = Build.VERSION.SDK_INT;
        if(selectionMode)
        {
            selectBox.setVisibility(View.VISIBLE);
            if(item.isSelected()) {
                // View.setForeground exists only from API 23 (M), so older devices show no tint
                // for selection.
                if(sdk_ver >= Build.VERSION_CODES.M) {
                    rootLayout.setForeground(context.getDrawable(R.color.selectedBrandColor));
                }
            } else {
                if (sdk_ver >= Build.VERSION_CODES.M) {
                    rootLayout.setForeground(null);
                }
            }
        } else {
            selectBox.setVisibility(View.GONE);
            if(sdk_ver >= Build.VERSION_CODES.M) {
                rootLayout.setForeground(null);
            }
        }
        // The old listener is removed first so that setChecked on a reused row cannot change the
        // selection list through the callback of the previous item.
        selectBox.setOnCheckedChangeListener(null);
        selectBox.setChecked(item.isSelected());
        selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                int sdk_ver = Build.VERSION.SDK_INT;
                item.setSelected(isChecked);
                if(isChecked) {
                    // The change callback fires only on a real state change, so an item is not
                    // added twice through this path.
                    items.add(item);
                    if(sdk_ver >= Build.VERSION_CODES.M) {
                        rootLayout.setForeground(context.getDrawable(R.color.selectedBrandColor));
                    }
                } else {
                    items.remove(item);
                    if(sdk_ver >= Build.VERSION_CODES.M) {
                        rootLayout.setForeground(null);
                    }
                }
                adapter.updateActivityState();
            }
        });
    }
}
