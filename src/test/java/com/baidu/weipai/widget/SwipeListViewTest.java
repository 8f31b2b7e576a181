/*
 * Checks how SwipeListView slides rows left to show a delete button. A three-row list of
 * package_row views is built in code, and touch sends real down, move and up events at a row's
 * vertical middle, idling after each one. Open and close callbacks and item clicks are logged into
 * events, and each step asserts both the log and the front view's translation. Animation time 0
 * makes every slide end at once, so positions can be read right after the up event.
 */
package com.baidu.weipai.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.baidu.weipai.R;
import com.baidu.weipai.model.Photo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SwipeListViewTest {

    private final List<String> events = new ArrayList<String>();
    private SwipeListView list;

    /**
     * Events are sent to the list rather than to the row, so the list decides between a swipe and
     * a click.
     */
    private void touch(int action, float x, int row) {
        View v = list.getChildAt(row);
        float y = v.getTop() + v.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(e);
        e.recycle();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The swipe moves only the row's front view, so its translationX is how far the row is open.
     */
    private float front(int row) {
        return list.getChildAt(row).findViewById(R.id.front).getTranslationX();
    }

    @Test
    public void rowSlidLeftRevealsDeleteAndTapElsewhereClosesIt() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Photo> photos = new ArrayList<Photo>();
        for (int i = 0; i < 3; i++) {
            photos.add(new Photo());
        }
        list = new SwipeListView(activity, null);
        list.setAdapter(new BaseAdapter() {
            public int getCount() {
                return photos.size();
            }

            public Object getItem(int position) {
                return photos.get(position);
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = activity.getLayoutInflater().inflate(R.layout.package_row,
                            parent, false);
                }
                ((SwipeListView) parent).recycle(convertView, position);
                return convertView;
            }
        });
        list.setPhotos(photos);
        list.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
        // Zero animation time lets the open or close finish within the idle after the up event.
        list.setAnimationTime(0);
        list.setSwipeListViewListener(new BaseSwipeListViewListener() {
            public void onOpened(int position, boolean toRight) {
                events.add("opened " + position);
            }

            public void onClosed(int position, boolean fromRight) {
                events.add("closed " + position);
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                events.add("click " + position);
            }
        });
        activity.setContentView(list);
        ShadowLooper.idleMainLooper();
        int width = list.getWidth();
        // The open row keeps width * 4 / 5 visible, so the opening is width / 5. For example, a
        // width of 320 gives an offset of 256 and an opening of 64.
        list.setOffsetLeft(width * 4 / 5);

        // a drag of 60 px of a 64 px opening is past half way: the row stays open
        touch(MotionEvent.ACTION_DOWN, width - 10, 0);
        // Six moves step from width - 20 down to width - 70, a 60 px drag from the down point at
        // width - 10.
        for (int x = width - 20; x >= width - 70; x -= 10) {
            touch(MotionEvent.ACTION_MOVE, x, 0);
        }
        touch(MotionEvent.ACTION_UP, width - 70, 0);
        // An open row's front sits at minus the opening, for example -64 at a width of 320.
        assertEquals(-(width - width * 4 / 5), front(0), 0.5f);
        assertEquals("[opened 0]", events.toString());

        // the open row's revealed delete button takes a tap on it, and the row stays open
        list.getChildAt(0).findViewById(R.id.btn_delete).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        events.add("delete");
                    }
                });
        // A tap near the right edge lands on the revealed delete button, not on an item click.
        touch(MotionEvent.ACTION_DOWN, width - 10, 0);
        touch(MotionEvent.ACTION_UP, width - 10, 0);
        assertEquals("[opened 0, delete]", events.toString());

        // a right drag is not allowed in left mode, so row 1 does not move; it only closes row 0
        touch(MotionEvent.ACTION_DOWN, 10, 1);
        touch(MotionEvent.ACTION_MOVE, 80, 1);
        touch(MotionEvent.ACTION_UP, 80, 1);
        assertEquals(0f, front(0), 0.5f);
        assertEquals(0f, front(1), 0.5f);
        // The log now holds opened, delete and then closed, so the close is the third entry.
        assertEquals("closed 0", events.get(2));

        // a tap still reaches the item click
        events.clear();
        touch(MotionEvent.ACTION_DOWN, 30, 2);
        touch(MotionEvent.ACTION_UP, 30, 2);
        // The item click is delivered later, so the clock is advanced a second before the log is
        // read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("[click 2]", events.toString());
    }
}
