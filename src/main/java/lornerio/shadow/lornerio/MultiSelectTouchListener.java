/*
 * Turns a horizontal drag across a ListView into one batch selection of the rows it passes over.
 * onTouch notes the row under the finger on down, decides on a later move whether the gesture is a
 * horizontal swipe, and from then on adds each row under the finger to a sorted set. On up it
 * keeps the rows canSelect accepts and hands them to onItemsSelected in descending order. The
 * listener from getScrollListener shares the paused flag with onTouch, so it has to be registered
 * on the same list for a drag of the list to hold swiping off.
 */
package lornerio.shadow.lornerio;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.TreeSet;

/**
 * Touch listener for a ListView: a horizontal swipe selects each row that it crosses. When the
 * finger lifts, the selected rows for which canSelect is true go to onItemsSelected, highest
 * position first, so that the callback can remove them by position. A scroll of the list pauses
 * it, so that a scroll never counts as a swipe.
 */
public class MultiSelectTouchListener implements View.OnTouchListener {

    /**
     * canSelect is asked once per crossed row, only when the finger lifts; onItemsSelected is
     * called only with a non-empty array.
     */
    public interface SelectionCallback {
        boolean canSelect(int position);

        void onItemsSelected(ListView listView, int[] positions);
    }

    private final ListView listView;
    private final SelectionCallback callback;
    /**
     * The platform's scaled distance a finger must travel before the gesture can count as a swipe
     * rather than a tap.
     */
    private final int touchSlop;
    /**
     * Sorted and free of duplicates, so a row crossed several times is reported once.
     */
    private final TreeSet<Integer> positions = new TreeSet<>();
    private float downX;
    private float downY;
    private boolean swiping;
    /**
     * Written by the scroll listener and read by onTouch; true only while the user is dragging the
     * list itself.
     */
    private boolean paused;

    public MultiSelectTouchListener(ListView listView, SelectionCallback callback) {
        this.listView = listView;
        this.callback = callback;
        this.touchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
    }

    public AbsListView.OnScrollListener getScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only SCROLL_STATE_TOUCH_SCROLL pauses; going idle or into a fling lifts the
                // pause.
                paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts from an empty set; returning false leaves the down event to
                // the list, so its taps and long presses still work.
                positions.clear();
                swiping = false;
                downX = event.getX();
                downY = event.getY();
                addPosition(event);
                return false;

            case MotionEvent.ACTION_MOVE:
                if (paused) {
                    return false;
                }
                float deltaX = Math.abs(event.getX() - downX);
                // Each move is tested until a swipe starts. With x moving from 10 to 120 and y
                // unchanged, deltaX is 110 against 0 vertically, so the swipe starts once 110 is
                // past the slop.
                if (!swiping && deltaX > touchSlop && deltaX > Math.abs(event.getY() - downY)) {
                    swiping = true;
                    listView.requestDisallowInterceptTouchEvent(true);
                    // The list got the down event: cancel its press, so the swipe is not a tap.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                // Only the row under each move sample is added, so rows between two samples are
                // missed.
                if (swiping) {
                    addPosition(event);
                }
                return swiping;

            case MotionEvent.ACTION_UP:
                // A plain tap returns false here, so the list's own click handling gets the up.
                if (!swiping) {
                    return false;
                }
                swiping = false;
                TreeSet<Integer> selectable = new TreeSet<>();
                for (int position : positions) {
                    if (callback.canSelect(position)) {
                        selectable.add(position);
                    }
                }
                if (!selectable.isEmpty()) {
                    int[] selected = new int[selectable.size()];
                    int i = 0;
                    // Highest first keeps the remaining positions valid while the callback removes
                    // rows: rows 1 and 3 arrive as {3, 1}.
                    for (int position : selectable.descendingSet()) {
                        selected[i++] = position;
                    }
                    callback.onItemsSelected(listView, selected);
                }
                // The up is consumed even when no row passed canSelect.
                return true;

            case MotionEvent.ACTION_CANCEL:
                swiping = false;
                positions.clear();
                return false;
        }
        return false;
    }

    private void addPosition(MotionEvent event) {
        int position = listView.pointToPosition((int) event.getX(), (int) event.getY());
        if (position != ListView.INVALID_POSITION) {
            positions.add(position);
        }
    }
}
