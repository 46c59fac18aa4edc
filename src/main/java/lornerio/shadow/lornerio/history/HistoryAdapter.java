/*
 * Supplies VideoItem rows to the history list and tracks which rows are selected for removal.
 * items holds every row and selectedItems holds the checked ones. selectedItems is handed by
 * reference to each VideoItemView through bindSelection, so checkbox changes write directly into
 * it and then call updateActivityState. That method and selectAll turn the activity's
 * remove-confirm control on when the selection is non-empty. deleteSelectedItems removes the
 * selected rows from items and passes each one's id and URIs to the activity's delete task.
 */
package lornerio.shadow.lornerio.history;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import lornerio.shadow.lornerio.HistoryActivity;

import java.util.ArrayList;
import java.util.List;

public class HistoryAdapter extends BaseAdapter {

    private Context context;
    private HistoryActivity activity;

    /**
     * getView reads this flag. Setting it does not refresh the list, so the caller must call
     * notifyDataSetChanged before rows show or hide their checkboxes.
     */
    private boolean selectionMode = false;
    private List<VideoItem> items = new ArrayList<>();
    private List<VideoItem> selectedItems = new ArrayList<>();

    public HistoryAdapter(Context context, HistoryActivity activity) {
        this.context = context;
        this.activity = activity;
    }

    /**
     * Does not notify the list; the caller refreshes it after a batch of adds.
     */
    public void addItem(VideoItem item) {
        items.add(item);
    }

    /**
     * Each item's flag is reset before the list is emptied so that rebound rows show as unchecked.
     */
    public void clearSelection() {
        for(VideoItem item : selectedItems){
            item.setSelected(false);
        }
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Leaves selectedItems untouched.
     */
    public void clearItems() {
        items.clear();
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void removeItem(VideoItem item) {
        items.remove(item);
    }

    public void updateActivityState() {
        if(selectedItems.size() > 0) {
            activity.setRemoveConfirmEnabled(true);
        } else {
            activity.setRemoveConfirmEnabled(false);
        }
    }

    /**
     * For each removed item, passes fields 3 and 5 to the activity's delete task. The list is
     * redrawn and the selection cleared when any item was removed.
     */
    public boolean deleteSelectedItems() {
        boolean isDeleted = false;
        for(VideoItem item : selectedItems) {
            // remove returns true only when the item is still present, so a selected item already
            // gone from items is skipped and sends no delete request.
            if(items.remove(item)){
                isDeleted = true;
                String id = item.getId();
                String videoUri = item.getField(3);
                String thumbnailUri = item.getField(5);

                removeItem(item);
                activity.startDeleteTask(id, videoUri, thumbnailUri);
            }
        }
        if(isDeleted) {
            notifyDataSetChanged();
            // Runs only after at least one removal; if nothing was removed, the selection stays as
            // it is.
            selectedItems.clear();
        }
        return isDeleted;
    }

    // -------------------------------------------------------------------------------
    // Overridden Functions
    // -------------------------------------------------------------------------------

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the id, so ids shift after any removal.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Reuse the recycled row view when available.
        VideoItemView itemView;
        if (view == null) {
            itemView = new VideoItemView(context);
        } else {
            itemView = (VideoItemView) view;
        }

        // Columns are filled as follows: field 0 is the date, field 1 the address, field 5 the
        // thumbnail file name, and field 6 the duration.
        itemView.setColumn(0, items.get(i).getField(0));
        itemView.setColumn(1, items.get(i).getField(1));
        itemView.setColumn(2, items.get(i).getField(5));
        itemView.setColumn(3, items.get(i).getField(6));

        // Field 3 is the video URI; the row checks whether that file exists.
        itemView.setMediaState(items.get(i).getField(3));
        Log.d("MainActivity", items.get(i).getField(3));
        itemView.bindSelection(selectionMode, items.get(i), selectedItems, this);

        return itemView;
    }

    public void selectAll(boolean select) {
        for(VideoItem item : items) {
            item.setSelected(select);
        }

        if(select) {
            // The items are removed first so that items already selected are not added twice.
            selectedItems.removeAll(items);
            selectedItems.addAll(items);
        } else {
            selectedItems.clear();
        }

        // Stays off when selecting an empty list, because nothing could be removed.
        if(select && items.size() > 0) {
            activity.setRemoveConfirmEnabled(true);
        } else {
            activity.setRemoveConfirmEnabled(false);
        }

        notifyDataSetChanged();
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }
}
