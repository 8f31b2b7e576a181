package com.baidu.weipai.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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
import android.widget.GridView;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowToast;

/** The signed-in user's own page, with the gallery and the photo map it opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyPageScreensTest {

    private HomeActivity home;

    /** Signs carol in and shows her page once her profile and newest photo are in. */
    private void showMyPage() throws Exception {
        ServerData.signIn("1003", "carol", ServerData.CAROL);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.handler.sendEmptyMessage(3);
        TestSupport.waitFor(() -> bitmap(R.id.img_theme) != null && bitmap(R.id.img_individual) != null);
    }

    private Bitmap bitmap(int id) {
        View v = home.findViewById(id);
        Drawable d = v == null ? null : ((ImageView) v).getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /** The ids of carol's photos on the server. */
    private static List<Integer> serverIds() throws Exception {
        JSONArray events = ServerData.call("getuserevent", "user_id", "1003", "rn", "1000")
                .getJSONArray("events");
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < events.length(); i++) {
            ids.add(events.getJSONObject(i).getInt("event_id"));
        }
        return ids;
    }

    @Test
    public void pageShowsProfileAndNewestPhotoAndMapShowsPhotos() throws Exception {
        int older = ServerData.publish(ServerData.CAROL, "Red door", Color.RED);
        int newest = ServerData.publish(ServerData.CAROL, "Green hill", Color.GREEN);
        showMyPage();
        assertEquals("carol", ((TextView) home.findViewById(R.id.txt_user_name)).getText().toString());
        assertEquals(home.getString(R.string.master_level_text),
                ((TextView) home.findViewById(R.id.txt_user_level)).getText().toString());
        assertTrue(((ImageView) home.findViewById(R.id.img_user_level)).getDrawable() != null);
        // the avatar is the server's 64 px picture, the header the newest photo
        assertEquals(64, bitmap(R.id.img_individual).getWidth());
        Bitmap theme = bitmap(R.id.img_theme);
        int c = theme.getPixel(theme.getWidth() / 2, theme.getHeight() / 2);
        assertTrue(Color.green(c) > 200 && Color.red(c) < 60);

        home.findViewById(R.id.poi_info).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(UserPhotoMapActivity.class.getName(), intent.getComponent().getClassName());
        final UserPhotoMapActivity map = Robolectric.buildActivity(UserPhotoMapActivity.class, intent)
                .setup().get();
        assertEquals(map.getString(R.string.user_self_photo_title_text),
                ((TextView) map.findViewById(R.id.title)).getText().toString());
        // both photos are at one place: a tap there on their marker opens them as a gallery
        final MapView mapView = (MapView) map.findViewById(R.id.bmapView);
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
        for (Object p : (ArrayList<?>) IntentCacheHelper.getInstance(ArrayList.class).getObject()) {
            shown.add(((Photo) p).getId());
        }
        assertTrue(shown.contains(older) && shown.contains(newest));
    }

    @Test
    public void galleryOpensDetailAndDeletesTickedPhotos() throws Exception {
        int first = ServerData.publish(ServerData.CAROL, "Pier", Color.BLUE);
        int second = ServerData.publish(ServerData.CAROL, "Gull", Color.GRAY);
        showMyPage();
        home.findViewById(R.id.grid_gallery).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(MyGalleryActivity.class.getName(), intent.getComponent().getClassName());
        final MyGalleryActivity gallery = Robolectric.buildActivity(MyGalleryActivity.class, intent)
                .setup().get();
        final GridView grid = (GridView) gallery.findViewById(R.id.gridView);
        final int count = grid.getCount();
        assertEquals(gallery.getString(R.string.my_gallery_title_text) + " (" + count + ")",
                ((TextView) gallery.findViewById(R.id.title)).getText().toString());
        assertEquals(second, ((Photo) grid.getItemAtPosition(0)).getId());

        grid.performItemClick(null, 1, 1);
        intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(EventShowActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", 0));

        gallery.findViewById(R.id.titleRight).performClick();
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.delete_lay).getVisibility());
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
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        gallery.findViewById(R.id.delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(gallery.getString(R.string.prefix_delete_action_note_text) + 2
                + gallery.getString(R.string.suffix_delete_action_note_text),
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> grid.getCount() == count - 2);
        assertEquals(gallery.getString(R.string.delete_action_success_text), ShadowToast.getTextOfLatestToast());
        List<Integer> left = serverIds();
        assertFalse(left.contains(first) || left.contains(second));
    }
}
