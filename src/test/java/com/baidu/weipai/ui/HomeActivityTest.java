/*
 * Runs HomeActivity against the test server. It covers the first page of hot photos, pull-down and
 * pull-up paging, and cleanup of picture downloads on scroll. It also covers a failed load and its
 * retry, a server error during refresh, sign-in gating of tabs, tab selection, back-to-exit, a
 * fling that closes a screen, and the update check. Before each test the server is topped up to at
 * least 63 hot photos, so the grid can fill two 30-item pages and more. publish and hotPhotoIds
 * call the server directly, letting tests compare the grid with the server's own answer.
 */
package com.baidu.weipai.ui;

import static com.baidu.weipai.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.baidu.sapi2.ui.LoginActivity;
import com.baidu.weipai.ConfigUtils;
import com.baidu.weipai.R;
import com.baidu.weipai.adapter.RecommendAdapter;
import com.baidu.weipai.loader.BaseInfoLoader;
import com.baidu.weipai.loader.GetHotphotoLoader;
import com.baidu.weipai.model.Recommend;
import com.baidu.weipai.widget.WeipaiTab;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.loopj.android.http.AsyncHttpClient;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void publishEnoughPhotos() throws Exception {
        // The count is read once and 63 minus it are published; with 40 already there, 23 are
        // added, and with 63 or more none are.
        for (int n = hotPhotoIds().size(); n < 63; n++) {
            publish();
        }
    }

    @Test
    public void startShowsTheServersHotPhotosWithPictures() throws Exception {
        List<String> ids = hotPhotoIds();
        HomeActivity home = start();
        GridView grid = grid(home);
        // The first page holds 30 items, and its order must match the server's first 30 ids
        // exactly.
        waitFor(() -> grid.getCount() == 30);
        for (int i = 0; i < 30; i++) {
            assertEquals(ids.get(i), ((Recommend) grid.getItemAtPosition(i)).getEventId());
        }
        // Row 0's picture becomes a BitmapDrawable only once it has been downloaded and decoded.
        waitFor(() -> ((ImageView) grid.getChildAt(0).findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void pullDownReloadsWithoutRepeatsAndPullUpShowsThirtyMore() throws Exception {
        HomeActivity home = start();
        PullToRefreshGridView ptr = (PullToRefreshGridView) home.findViewById(R.id.pull_refresh_recommend_grid_view);
        GridView grid = ptr.getRefreshableView();
        waitFor(() -> grid.getCount() == 30);
        // A photo published after the first page loaded must appear once the grid reloads.
        String added = String.valueOf(publish());

        // Pull-down reloads the first 30, then pull-up appends 30 more, giving 60.
        pull(ptr, 1);
        pull(ptr, -1);
        assertEquals(60, grid.getCount());
        int before;
        // Pulling up repeats until a pull adds nothing, which means the end of the server's list
        // is reached.
        do {
            before = grid.getCount();
            pull(ptr, -1);
        } while (grid.getCount() > before);
        List<String> ids = hotPhotoIds();
        // The grid shows only whole rows of three, so with 64 ids on the server it holds 63,
        // dropping size mod 3.
        assertEquals(ids.size() - ids.size() % 3, grid.getCount());
        HashSet<String> shown = new HashSet<String>();
        for (int i = 0; i < grid.getCount(); i++) {
            shown.add(((Recommend) grid.getItemAtPosition(i)).getEventId());
        }
        // A set as large as the grid shows no event appears twice across reload and paging.
        assertEquals(grid.getCount(), shown.size());
        assertTrue(shown.contains(added));
    }

    @Test
    public void scrollingAgainLetsGoOfTheCancelledPictureDownloads() throws Exception {
        HomeActivity home = start();
        GridView grid = grid(home);
        waitFor(() -> grid.getCount() == 30);
        // Selecting the last item scrolls to the end, so the last rows are the ones on screen.
        grid.setSelection(29);
        idleMainLooper();
        RecommendAdapter adapter = (RecommendAdapter) grid.getAdapter();
        // The grid stops at its end, so the last rows' pictures start, and at once it moves again.
        adapter.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        adapter.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // taskCollection is private, so reflection reads the adapter's live set of picture tasks.
        Field field = RecommendAdapter.class.getDeclaredField("taskCollection");
        field.setAccessible(true);
        Set<?> tasks = (Set<?>) field.get(adapter);
        assertFalse(tasks.isEmpty());
        // A no-op queued on AsyncTask's serial executor runs only after the tasks queued ahead of
        // it. Waiting for it, then idling the main looper, lets the cancelled downloads finish and
        // leave the set.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        idleMainLooper();
        assertTrue(tasks.isEmpty());
    }

    @Test
    public void failedLoadShowsRetryTextAndATapLoadsAgain() throws Exception {
        // The loaders share one static AsyncHttpClient, read with a null receiver. Its HttpParams
        // are changed in place, so the proxy and timeout reach every request the app makes.
        Field field = BaseInfoLoader.class.getDeclaredField("client");
        field.setAccessible(true);
        HttpParams params = ((AsyncHttpClient) field.get(null)).getHttpClient().getParams();
        HomeActivity home;
        // A proxy that never answers: the request times out.
        try (ServerSocket silent = new ServerSocket(0)) {
            params.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost("127.0.0.1", silent.getLocalPort()));
            // A 500 ms read timeout makes the unanswered request fail quickly.
            HttpConnectionParams.setSoTimeout(params, 500);
            home = start();
            waitFor(() -> home.findViewById(R.id.refresh_now).isShown());
        } finally {
            // The finally block undoes the shared settings even if the wait fails, because later
            // tests use the same static client; the timeout goes back to 30000 ms.
            params.removeParameter(ConnRoutePNames.DEFAULT_PROXY);
            HttpConnectionParams.setSoTimeout(params, 30000);
        }
        GridView grid = grid(home);
        // The failed load leaves the grid empty; tapping the retry text must fill one page and
        // hide the text.
        assertEquals(0, grid.getCount());
        home.findViewById(R.id.refresh_now).performClick();
        waitFor(() -> grid.getCount() == 30);
        assertFalse(home.findViewById(R.id.refresh_now).isShown());
    }

    @Test
    public void aServerErrorEndsThePullDown() throws Exception {
        HomeActivity home = start();
        PullToRefreshGridView ptr = (PullToRefreshGridView) home.findViewById(R.id.pull_refresh_recommend_grid_view);
        waitFor(() -> ptr.getRefreshableView().getCount() == 30);
        // This puts the control into its refreshing state, which the next check confirms, without
        // waiting on a real reply.
        ptr.setRefreshing(false);
        assertTrue(ptr.isRefreshing());
        RecommendFragment grid = (RecommendFragment) home.getSupportFragmentManager().findFragmentByTag("RecommendFragment");
        // A reply with error_no 1 is handed straight to the fragment's onSuccess, as if the loader
        // had got it. The fragment must toast the failure and end the refresh.
        grid.onSuccess(new GetHotphotoLoader(), "{\"error_no\":1}");
        assertEquals(home.getString(R.string.request_failed_text), ShadowToast.getTextOfLatestToast());
        assertFalse(ptr.isRefreshing());
    }

    @Test
    public void tabsNeedingAUserOpenSignInFirst() throws Exception {
        HomeActivity home = start();
        for (int tab : new int[] { R.id.dynamic, R.id.takephoto, R.id.myboard }) {
            // The uid is cleared before each of the three tabs, so each is tried signed out. Each
            // must start LoginActivity for a result, and signing in then stores uid 1001.
            ConfigUtils.getInstance().setUid("");
            home.findViewById(tab).performClick();
            idleMainLooper();
            assertEquals(LoginActivity.class.getName(),
                    shadowOf(home).peekNextStartedActivityForResult().intent.getComponent().getClassName());
            PublishSupport.signIn(home, "alice");
            assertEquals("1001", ConfigUtils.getInstance().getUid());
        }

        // Once signed in, my board and the inbox show their fragments, and take-photo shows the
        // camera popup instead of starting an activity.
        home.findViewById(R.id.myboard).performClick();
        idleMainLooper();
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("IndividualCenterFragment").isVisible());
        home.findViewById(R.id.dynamic).performClick();
        idleMainLooper();
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("InboxFragment").isVisible());
        home.findViewById(R.id.takephoto).performClick();
        idleMainLooper();
        assertNull(shadowOf(home).getNextStartedActivityForResult());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertTrue(popup.getContentView().findViewById(R.id.item_popupwindows_camera).isShown());
    }

    @Test
    public void aSelectedTabBecomesTheCurrentOne() throws Exception {
        HomeActivity home = start();
        WeipaiTab tab = (WeipaiTab) home.findViewById(R.id.viewpagertab);
        // selectTab makes SETTING current; moving to MY then gives the setting icon its plain
        // drawable.
        tab.selectTab(WeipaiTab.SETTING);
        assertEquals(WeipaiTab.SETTING, tab.getCurrentTab());
        tab.onTabChange(WeipaiTab.MY);
        ImageView setting = (ImageView) home.findViewById(R.id.settingimg);
        assertEquals(R.drawable.setting, shadowOf(setting.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void backOnceShowsTheHintTwiceLeaves() throws Exception {
        HomeActivity home = start();
        // The first back only shows the hint toast; a second one right after finishes home.
        home.onBackPressed();
        assertEquals(home.getString(R.string.click_more), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    /** A screen built on BaseActivity, as home opens them: a fling to the right closes it. */
    @Test
    public void aFlingToTheRightClosesAScreen() throws Exception {
        ServiceRuleActivity screen = Robolectric.buildActivity(ServiceRuleActivity.class).setup().get();
        float dp = screen.getResources().getDisplayMetrics().density;
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 200, 0);
        // The up event is 150 dp right and 20 dp down from the down event, scaled by screen
        // density, with an x velocity of 1500. The screen's fling handler must accept it and
        // finish.
        MotionEvent up = MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10 + 150 * dp, 200 + 20 * dp, 0);
        assertTrue(screen.onFling(down, up, 1500, 200));
        assertTrue(screen.isFinishing());
    }

    /** The update dialog itself is AppUpdateTest's. */
    @Test
    public void sameVersionOnTheServerStartsNoUpdate() throws Exception {
        // The installed version is set to code 2, name 1.1, which this test takes to match what
        // the server reports.
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        info.versionCode = 2;
        info.versionName = "1.1";
        HomeActivity home = start();
        waitFor(() -> grid(home).getCount() == 30);
        // The second of sleep plus idling gives the update check time to be answered and handled;
        // no started service means no update was begun.
        Thread.sleep(1000);
        idleMainLooper();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    static HomeActivity start() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    static GridView grid(HomeActivity home) {
        return ((PullToRefreshGridView) home.findViewById(R.id.pull_refresh_recommend_grid_view)).getRefreshableView();
    }

    /** Drags the grid down (1) from its top or up (-1) from its end, far enough to refresh. */
    static void pull(PullToRefreshGridView ptr, int direction) throws Exception {
        GridView grid = ptr.getRefreshableView();
        // Pull-up needs the grid scrolled to its last item first, or the drag would only scroll
        // the list.
        if (direction < 0) {
            grid.setSelection(grid.getCount() - 1);
            idleMainLooper();
        }
        float x = ptr.getWidth() / 2f;
        // The drag starts a quarter of the height down for pull-down or three quarters for
        // pull-up. It then moves 60 px per step for ten steps, 600 px in all, toward the pull.
        float y = direction > 0 ? ptr.getHeight() / 4f : ptr.getHeight() * 3 / 4f;
        long down = SystemClock.uptimeMillis();
        ptr.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            y += direction * 60;
            ptr.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        ptr.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x, y, 0));
        // Returns only after the refresh ends, so callers can read the new count at once.
        waitFor(() -> !ptr.isRefreshing());
    }

    /** Publishes a photo as alice with the server's calls, at a place (lng, lat) or none; returns its event id. */
    static int publish(double... lngLat) throws Exception {
        // A blank 24x24 PNG is posted as raw bytes to addpic. Its JSON reply gives pic, the name
        // addevent then ties to the new event.
        BufferedImage image = new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB);
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.example/photo/addpic").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/octet-stream");
        ImageIO.write(image, "png", c.getOutputStream());
        String pic = new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getString("pic");
        // The server keeps a photo whose place does not parse off the maps.
        String x = lngLat.length == 0 ? "" : String.valueOf(lngLat[0]);
        // Without coordinates both loc_x and loc_y are sent as empty strings.
        String y = lngLat.length == 0 ? "" : String.valueOf(lngLat[1]);
        return ServerData.call("addevent", "pic", pic, "BDUSS", ServerData.ALICE, "loc_x", x, "loc_y", y)
                .getInt("event_id");
    }

    /** The event ids gethotphoto answers, in its order. */
    static List<String> hotPhotoIds() throws Exception {
        // start 0 with a count of 1000 fetches the whole list up to that size in one call.
        JSONArray data = ServerData.call("gethotphoto", "start", "0", "count", "1000").getJSONArray("data");
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < data.length(); i++) {
            ids.add(data.getJSONObject(i).getString("event_id"));
        }
        return ids;
    }
}
