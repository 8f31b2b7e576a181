/*
 * Checks the inbox tab end to end. The owner's inbox is emptied on the server, and home shows the
 * inbox with its empty hint. Another account then comments on and likes the photo, and a pull-down
 * loads both as one row. A tap on that row opens the photo and marks both messages read. Each step
 * relies on server state left by the one before, so the order matters.
 */
package com.baidu.weipai.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.weipai.R;
import com.baidu.weipai.TestSupport;
import com.baidu.weipai.model.Photo;
import com.baidu.weipai.utils.IntentCacheHelper;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The inbox tab: others' comments and likes on one's photo, read with a tap. */
@RunWith(RobolectricTestRunner.class)
public class InboxScreenTest {

    /**
     * Fakes a long pull-down: a touch at y 10 dragged to 800 in 40 px steps, then released.
     */
    private static void pullDown(View v) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 40; y <= 800; y += 40) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x, 800, 0));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void commentAndLikeShowAsOneRowThatOpensThePhoto() throws Exception {
        int eventId = ServerData.publish(ServerData.BOB, "Snow on the roofs", 0xFF406080);
        // Emptying the owner's inbox first makes the first load find no unread messages.
        ServerData.readInbox(ServerData.BOB);
        ServerData.signIn("1002", "bob", ServerData.BOB);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // As the toast and title checked below show, message 1 on home's handler brings up the
        // inbox.
        home.handler.sendEmptyMessage(1);
        TestSupport.waitFor(() -> home.getString(R.string.inbox_none_unread_msg_info_text)
                .equals(ShadowToast.getTextOfLatestToast()));
        final View hint = home.findViewById(R.id.no_item_hint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(home.getString(R.string.inbox_fragment_title_text), text(home.getWindow().getDecorView(), R.id.title));

        ServerData.call("addcomment", "event_id", "" + eventId, "BDUSS", ServerData.ALICE, "content", "Lovely");
        ServerData.call("likephoto", "pid", "" + eventId, "BDUSS", ServerData.ALICE);
        PullToRefreshListView ptr = (PullToRefreshListView) home.findViewById(R.id.pull_refresh_list);
        final ListView list = ptr.getRefreshableView();
        pullDown(ptr);
        TestSupport.waitFor(() -> hint.getVisibility() == View.GONE);
        // Header and footer rows are not counted, leaving exactly one data row for both the
        // comment and the like.
        assertEquals(1, list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // Adapter position 1 is that data row, just after the pull-to-refresh header.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("alice评论了你的照片", text(row, R.id.txt_comment));
        assertEquals("alice赞了你的照片", text(row, R.id.txt_like));
        assertEquals(View.GONE, row.findViewById(R.id.replyLay).getVisibility());

        // The tap starts EventShowActivity through the application. The photo list goes into
        // IntentCacheHelper with this event first, and the empty hint shows again once the row is
        // read.
        list.performItemClick(row, 1, 0);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EventShowActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(eventId, ((ArrayList<Photo>) IntentCacheHelper.getInstance(ArrayList.class)
                .getObject()).get(0).getId());
        assertEquals(View.VISIBLE, hint.getVisibility());
        // both messages are marked read on the server
        TestSupport.waitFor(() -> ServerData.call("getinbox", "BDUSS", ServerData.BOB, "msg_id", "0")
                .getJSONArray("messages").length() == 0);
    }
}
