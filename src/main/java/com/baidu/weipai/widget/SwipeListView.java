package com.baidu.weipai.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.baidu.weipai.R;
import com.baidu.weipai.model.Photo;

import java.util.List;

/**
 * A list whose photo rows slide sideways: a row's view with id front follows a horizontal drag
 * and, let go past half way, stays open (row width minus the offset) to show the view behind it
 * (id back). One row is open at a time; touching another row, scrolling the list or
 * closeOpenedItems() closes it. The row adapter must call recycle() from getView.
 */
public class SwipeListView extends ListView {
    public static final int SWIPE_MODE_NONE = 0;
    public static final int SWIPE_MODE_BOTH = 1;
    public static final int SWIPE_MODE_RIGHT = 2;
    public static final int SWIPE_MODE_LEFT = 3;

    private int swipeMode = SWIPE_MODE_BOTH;
    private float offsetLeft;
    private float offsetRight;
    private long animationTime;
    private boolean closeAllWhenMoveList;
    private SwipeListViewListener listener = new BaseSwipeListViewListener();
    private List<Photo> photos;
    private final int touchSlop;

    private int openedPosition = -1;
    private float openedX;

    private View dragFront;
    private int dragPosition;
    private int dragMode;
    private float downX, downY, startX;
    private boolean swiping;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        super.setOnScrollListener(new OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (closeAllWhenMoveList && scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    closeOpenedItems();
                }
            }

            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
        });
    }

    /**
     * The rows that hold a photo; only these slide (not the footer after them).
     */
    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }

    public void setSwipeMode(int swipeMode) {
        this.swipeMode = swipeMode;
    }

    /**
     * Only the reveal action (0) exists here, so the action is not kept.
     */
    public void setSwipeActionLeft(int action) {
    }

    public void setSwipeActionRight(int action) {
    }

    /**
     * How much of the row stays covered by the front view when opened to the left.
     */
    public void setOffsetLeft(float offsetLeft) {
        this.offsetLeft = offsetLeft;
    }

    public void setOffsetRight(float offsetRight) {
        this.offsetRight = offsetRight;
    }

    public void setAnimationTime(long animationTime) {
        this.animationTime = animationTime;
    }

    public void setSwipeOpenOnLongPress(boolean open) {
        setOnItemLongClickListener(!open ? null : new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                    long id) {
                int mode = modeOf(position);
                if (mode == SWIPE_MODE_NONE) {
                    return false;
                }
                moveTo(position, mode == SWIPE_MODE_RIGHT ? openWidth(false) : -openWidth(true));
                return true;
            }
        });
    }

    public void setSwipeCloseAllItemsWhenMoveList(boolean close) {
        closeAllWhenMoveList = close;
    }

    public void setSwipeListViewListener(SwipeListViewListener listener) {
        this.listener = listener;
    }

    public void closeOpenedItems() {
        if (openedPosition >= 0) {
            moveTo(openedPosition, 0);
        }
    }

    /**
     * Puts a row view being bound to position into that position's open or closed state.
     */
    public void recycle(View convertView, int position) {
        View front = convertView.findViewById(R.id.front);
        front.animate().cancel();
        front.setTranslationX(position == openedPosition ? openedX : 0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = ev.getX();
            downY = ev.getY();
            dragPosition = pointToPosition((int) downX, (int) downY);
            if (dragPosition != openedPosition) {
                closeOpenedItems();
            }
            dragMode = modeOf(dragPosition);
            dragFront = dragMode == SWIPE_MODE_NONE ? null : getChildAt(
                    dragPosition - getFirstVisiblePosition()).findViewById(R.id.front);
            break;
        case MotionEvent.ACTION_MOVE:
            if (dragFront == null) {
                break;
            }
            float dx = ev.getX() - downX;
            if (!swiping && Math.abs(dx) > touchSlop
                    && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                swiping = true;
                startX = dragFront.getTranslationX();
                if (startX == 0) {
                    listener.onStartOpen(dragPosition, 0, dx > 0);
                } else {
                    listener.onStartClose(dragPosition, startX > 0);
                }
                // the list must neither scroll nor click for this gesture
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
            }
            if (swiping) {
                float min = dragMode == SWIPE_MODE_RIGHT ? 0 : -openWidth(true);
                float max = dragMode == SWIPE_MODE_LEFT ? 0 : openWidth(false);
                float x = Math.max(min, Math.min(max, startX + dx));
                dragFront.setTranslationX(x);
                listener.onMove(dragPosition, x);
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (swiping) {
                swiping = false;
                float x = dragFront.getTranslationX();
                float open = x < 0 ? -openWidth(true) : openWidth(false);
                dragFront = null;
                moveTo(dragPosition, Math.abs(x) * 2 > Math.abs(open) ? open : 0);
                return true;
            }
            dragFront = null;
            break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private int modeOf(int position) {
        if (photos == null || position < 0 || position >= photos.size()) {
            return SWIPE_MODE_NONE;
        }
        int mode = listener.onChangeSwipeMode(position);
        return mode < 0 ? swipeMode : mode;
    }

    private float openWidth(boolean toLeft) {
        return getWidth() - (toLeft ? offsetLeft : offsetRight);
    }

    /**
     * Slides the row at position to x: 0 closes it, anything else leaves it open.
     */
    private void moveTo(int position, float x) {
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row != null) {
            row.findViewById(R.id.front).animate().translationX(x).setDuration(animationTime);
        }
        if (x != 0) {
            openedPosition = position;
            openedX = x;
            listener.onOpened(position, x > 0);
        } else {
            openedPosition = -1;
            listener.onClosed(position, openedX > 0);
        }
    }
}
