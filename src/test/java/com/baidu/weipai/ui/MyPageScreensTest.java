/*
 * Exercises the signed-in user's own page in HomeActivity and the screens it opens: a map of the
 * user's photos, the gallery grid with detail and multi-delete, and the paged photo list with
 * slide-to-delete. Each test publishes photos through ServerData, drives the screens with clicks
 * and synthetic touch events, and checks both what is shown and which event ids the server still
 * lists. A screen started by a click is rebuilt from the intent the shadow recorded. Photo lists
 * passed between screens are read from IntentCacheHelper's shared ArrayList. Native graphics mode
 * gives bitmaps real pixels that can be sampled.
 */
package com.baidu.weipai.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.model.LatLng;
import com.baidu.weipai.R;
import com.baidu.weipai.TestSupport;
import com.baidu.weipai.model.Photo;
import com.baidu.weipai.utils.IntentCacheHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The signed-in user's own page, with the gallery and the photo map it opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyPageScreensTest {

    /**
     * Set only by showMyPage. bitmap reads views from it, so bitmap is meaningful only after that
     * call.
     */
    private HomeActivity home;

    /** Signs carol in and shows her page once her profile and newest photo are in. */
    private void showMyPage() throws Exception {
        // The user id "1003" is the same one serverIds queries, so the page and the server checks
        // concern the same account.
        ServerData.signIn("1003", "carol", ServerData.CAROL);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The page is brought up through the activity's handler, not a click. The header and
        // avatar images load asynchronously, so waitFor polls until both hold real bitmaps.
        home.handler.sendEmptyMessage(3);
        TestSupport.waitFor(() -> bitmap(R.id.img_theme) != null && bitmap(R.id.img_individual) != null);
    }

    private Bitmap bitmap(int id) {
        View v = home.findViewById(id);
        // A missing view, or a drawable that is not a BitmapDrawable, yields null, which keeps
        // waitFor polling.
        Drawable d = v == null ? null : ((ImageView) v).getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /** The ids of carol's photos on the server. */
    private static List<Integer> serverIds() throws Exception {
        // An rn of 1000 fetches up to 1000 events in one call, enough to cover every photo these
        // tests publish. The slide-delete test relies on entry 0 being the newest.
        JSONArray events = ServerData.call("getuserevent", "user_id", "1003", "rn", "1000")
                .getJSONArray("events");
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < events.length(); i++) {
            ids.add(events.getJSONObject(i).getInt("event_id"));
        }
        return ids;
    }

    private static String title(Activity a, int count) {
        // Builds the gallery title with the photo count in brackets. For a count of 3 it is the
        // title text followed by " (3)".
        return a.getString(R.string.my_gallery_title_text) + " (" + count + ")";
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void pageShowsProfileAndNewestPhotoAndMapShowsPhotos() throws Exception {
        // publish returns the new event's id. Publishing the green photo second makes it the
        // newest, which the header check depends on.
        int older = ServerData.publish(ServerData.CAROL, "Red door", Color.RED);
        int newest = ServerData.publish(ServerData.CAROL, "Green hill", Color.GREEN);
        showMyPage();
        assertEquals("carol", text(home, R.id.txt_user_name));
        assertEquals(home.getString(R.string.master_level_text), text(home, R.id.txt_user_level));
        assertTrue(((ImageView) home.findViewById(R.id.img_user_level)).getDrawable() != null);
        // the avatar is the server's 64 px picture, the header the newest photo
        assertEquals(64, bitmap(R.id.img_individual).getWidth());
        Bitmap theme = bitmap(R.id.img_theme);
        // Samples the header's centre pixel. A green channel above 200 with red below 60 can only
        // come from the green photo, not the red one, so the header shows the newest photo.
        int c = theme.getPixel(theme.getWidth() / 2, theme.getHeight() / 2);
        assertTrue(Color.green(c) > 200 && Color.red(c) < 60);

        home.findViewById(R.id.poi_info).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(UserPhotoMapActivity.class.getName(), intent.getComponent().getClassName());
        final UserPhotoMapActivity map = Robolectric.buildActivity(UserPhotoMapActivity.class, intent)
                .setup().get();
        assertEquals(map.getString(R.string.user_self_photo_title_text), text(map, R.id.title));
        // both photos are at one place: a tap there on their marker opens them as a gallery
        final MapView mapView = (MapView) map.findViewById(R.id.bmapView);
        // The projection can be null before the map is laid out. Each poll sends a lone ACTION_UP
        // at the shared location of both photos. peekNextStartedActivity does not consume the
        // intent, so getNextStartedActivity below still finds it.
        TestSupport.waitFor(() -> {
            Projection p = mapView.getMap().getProjection();
            if (p != null) {
                Point pt = p.toScreenLocation(new LatLng(39.9152, 116.4039));
                long t = SystemClock.uptimeMillis();
                mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, pt.x, pt.y, 0));
            }
            return shadowOf(map).peekNextStartedActivity() != null;
        });
        assertEquals(GalleryActivity.class.getName(),
                shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        List<Integer> shown = new ArrayList<Integer>();
        // The gallery's photos are handed over through the cached ArrayList rather than intent
        // extras. Only membership of both ids is checked, not their order.
        for (Object p : (ArrayList<?>) IntentCacheHelper.getInstance(ArrayList.class).getObject()) {
            shown.add(((Photo) p).getId());
        }
        assertTrue(shown.contains(older) && shown.contains(newest));
    }

    @Test
    public void galleryOpensDetailAndDeletesTickedPhotos() throws Exception {
        int first = ServerData.publish(ServerData.CAROL, "Pier", Color.BLUE);
        int second = ServerData.publish(ServerData.CAROL, "Gull", Color.GRAY);
        // Published last, so it is the newest and is expected at grid position 0.
        int kept = ServerData.publish(ServerData.CAROL, "Dune", Color.YELLOW);
        showMyPage();
        home.findViewById(R.id.grid_gallery).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(MyGalleryActivity.class.getName(), intent.getComponent().getClassName());
        final MyGalleryActivity gallery = Robolectric.buildActivity(MyGalleryActivity.class, intent)
                .setup().get();
        final GridView grid = (GridView) gallery.findViewById(R.id.gridView);
        // The grid size is read rather than assumed to be 3, since earlier photos of the account
        // may also be listed. Every later count is relative to it.
        final int count = grid.getCount();
        assertEquals(title(gallery, count), text(gallery, R.id.title));
        assertEquals(kept, ((Photo) grid.getItemAtPosition(0)).getId());

        // Outside delete mode, a tap opens the detail screen with the tapped position as an extra.
        // Here position 1 gives an IMAGE_POSITION of 1.
        grid.performItemClick(null, 1, 1);
        intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(EventShowActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", 0));

        // The title's right button switches the gallery into delete mode, which shows the delete
        // bar.
        gallery.findViewById(R.id.titleRight).performClick();
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.delete_lay).getVisibility());
        // With nothing ticked, delete only toasts and opens no confirmation.
        gallery.findViewById(R.id.delete).performClick();
        assertEquals(gallery.getString(R.string.none_selected_note_text), ShadowToast.getTextOfLatestToast());
        gallery.findViewById(R.id.btn_selectall).performClick();
        for (int i = 0; i < count; i++) {
            assertTrue(((Photo) grid.getItemAtPosition(i)).isSelected());
        }
        gallery.findViewById(R.id.btn_selectno).performClick();
        for (int i = 0; i < count; i++) {
            assertFalse(((Photo) grid.getItemAtPosition(i)).isSelected());
        }
        // In delete mode a tap ticks a photo instead of opening it. After select-none, ticking
        // positions 1 and 2 makes a count of 2, which is embedded between the prefix and suffix of
        // the confirm message.
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 2, 2);
        gallery.findViewById(R.id.delete).performClick();
        assertEquals(gallery.getString(R.string.prefix_delete_action_note_text) + 2
                + gallery.getString(R.string.suffix_delete_action_note_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        // Deletion finishes asynchronously, so the grid size is polled until it drops by exactly
        // the two ticked photos.
        TestSupport.waitFor(() -> grid.getCount() == count - 2);
        assertEquals(gallery.getString(R.string.delete_action_success_text), ShadowToast.getTextOfLatestToast());
        assertEquals(title(gallery, count - 2), text(gallery, R.id.title));
        List<Integer> left = serverIds();
        assertFalse(left.contains(first) || left.contains(second));
        assertTrue(left.contains(kept));

        // opened again with nothing handed over, as after the app was restarted
        IntentCacheHelper.getInstance(ArrayList.class).recycle();
        // Built without an intent, after the cache was recycled. Select-all therefore finds
        // nothing to tick, and delete again reports that none are selected.
        MyGalleryActivity again = Robolectric.buildActivity(MyGalleryActivity.class).setup().get();
        again.findViewById(R.id.btn_selectall).performClick();
        again.findViewById(R.id.delete).performClick();
        assertEquals(again.getString(R.string.none_selected_note_text), ShadowToast.getTextOfLatestToast());
    }

    private static int rows(ListView list) {
        // Footer rows are excluded, so the result counts only photo rows.
        return list.getCount() - list.getFooterViewsCount();
    }

    /**
     * Presses at x0, sends ten moves evenly spaced 10 ms apart, then releases at x1 at 110 ms, all
     * at height y. For x0 = 310 and x1 = 10 the moves land at 280, 250, … 10. Idling afterwards
     * runs whatever the swipe posted.
     */
    private static void drag(View v, float x0, float x1, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private static void confirm() {
        // Accepts the most recent alert dialog through its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void myPhotosPageOnFooterSlideRowToDeleteAndDeleteAll() throws Exception {
        ServerData.signIn("1003", "carol", ServerData.CAROL);
        // Publishes eleven photos, Tile 0 to Tile 10, so more exist than the first page of ten
        // rows holds.
        for (int i = 0; i <= 10; i++) {
            ServerData.publish(ServerData.CAROL, "Tile " + i, Color.YELLOW);
        }
        // Counts every photo of the account, including ones left by other tests, to bound how many
        // rows the second page can bring.
        final int total = serverIds().size();
        MyPhotoActivity screen = Robolectric.buildActivity(MyPhotoActivity.class).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.list);
        TestSupport.waitFor(() -> rows(list) == 10);
        // The first row shows the last published tile, so the list is newest first.
        assertEquals("Tile 10", ((TextView) list.getChildAt(0).findViewById(R.id.detail)).getText().toString());
        // Position 10 is the row right after the first ten photos. Clicking it loads the next
        // page, which adds at most ten rows.
        list.performItemClick(list.getAdapter().getView(10, null, list), 10, 10);
        TestSupport.waitFor(() -> rows(list) == Math.min(total, 20));

        // all ticked, then one row slid and deleted: only that row goes
        Button selectAll = (Button) screen.findViewById(R.id.selectAll);
        // After select-all, every row is ticked and the button changes its own text.
        selectAll.performClick();
        assertEquals("反选", selectAll.getText().toString());
        View row = list.getChildAt(0);
        // Drags from near the row's right edge to near its left edge, at the row's vertical
        // middle. This slides the row's front layer left to reveal its delete button.
        drag(list, row.getWidth() - 10, 10, row.getTop() + row.getHeight() / 2);
        assertTrue(row.findViewById(R.id.front).getTranslationX() < 0);
        // The server lists the newest first, and that is the photo in the slid top row.
        int newest = serverIds().get(0);
        row.findViewById(R.id.btn_delete).performClick();
        confirm();
        TestSupport.waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        // Only the slid row disappears, even though every row was ticked, and the server no longer
        // lists it.
        assertEquals(Math.min(total, 20) - 1, rows(list));
        assertFalse(serverIds().contains(newest));

        // Records the ids still shown before the bulk delete, to check them against the server
        // afterwards.
        List<Integer> shown = new ArrayList<Integer>();
        for (int i = 0; i < rows(list); i++) {
            shown.add(((Photo) list.getItemAtPosition(i)).getId());
        }
        // The bar's delete removes every ticked row. The ticks from select-all are still in place.
        screen.findViewById(R.id.delete).performClick();
        confirm();
        TestSupport.waitFor(() -> rows(list) == 0);
        List<Integer> left = serverIds();
        // retainAll keeps only ids that had been shown. An empty list means every shown photo was
        // deleted on the server, while photos never loaded may remain.
        left.retainAll(shown);
        assertTrue(left.isEmpty());
    }
}
