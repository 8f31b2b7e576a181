package com.baidu.weipai.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.GridView;

import com.baidu.weipai.R;
import com.baidu.weipai.TestSupport;
import com.baidu.weipai.album.PhotoActivity;
import com.baidu.weipai.album.PublishedActivity;
import com.baidu.weipai.album.SelectedItemData;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The album picker and the picked-photo pager, both reached from the publish screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumScreensTest {

    private File a;
    private File b;

    private static File picture(String name) throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Trip");
        dir.mkdirs();
        File f = new File(dir, name);
        Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    @Before
    public void setUp() throws Exception {
        SelectedItemData.paths.clear();
        SelectedItemData.bitmaps.clear();
        SelectedItemData.itemIndex = 0;
        a = picture("a.jpg");
        b = picture("b.jpg");
    }

    /** Opens the folder of the two pictures. */
    private PickAlbumActivity openTrip(Intent intent) {
        PickAlbumActivity pick = Robolectric.buildActivity(PickAlbumActivity.class, intent).setup().get();
        GridView buckets = (GridView) pick.findViewById(R.id.album_gridview);
        int i = 0;
        while (!a.getParent().equals(buckets.getItemAtPosition(i))) {
            i++;
        }
        buckets.performItemClick(null, i, i);
        return pick;
    }

    @Test
    public void addCellPicksPicturesIntoPublish() throws Exception {
        PublishedActivity publish = Robolectric.buildActivity(PublishedActivity.class).setup().get();
        GridView grid = (GridView) publish.findViewById(R.id.scroll_grid_view);
        grid.performItemClick(null, 0, 0);
        PickAlbumActivity pick = openTrip(shadowOf(publish).getNextStartedActivity());
        GridView images = (GridView) pick.findViewById(R.id.gridview);
        images.performItemClick(null, 0, 0);
        images.performItemClick(null, 1, 1);
        Button done = (Button) pick.findViewById(R.id.done);
        assertEquals(pick.getString(R.string.photo_finish) + " (2)", done.getText().toString());
        done.performClick();

        assertEquals(Arrays.asList(a.getPath(), b.getPath()), SelectedItemData.paths);
        assertTrue(pick.isFinishing());
        Intent intent = shadowOf(pick).getNextStartedActivity();
        assertEquals(PublishedActivity.class.getName(), intent.getComponent().getClassName());
        publish = Robolectric.buildActivity(PublishedActivity.class, intent).setup().get();
        final GridView shown = (GridView) publish.findViewById(R.id.scroll_grid_view);
        TestSupport.waitFor(() -> SelectedItemData.itemIndex == 2 && shown.getCount() == 3);
    }

    @Test
    public void pickerStopsAtTheLimit() {
        for (int i = 0; i < SelectedItemData.MAX_ITEM_INDEX; i++) {
            SelectedItemData.paths.add("/picked/" + i + ".jpg");
        }
        PickAlbumActivity pick = openTrip(new Intent());
        GridView images = (GridView) pick.findViewById(R.id.gridview);
        images.performItemClick(null, 0, 0);
        images.performItemClick(null, 1, 1);
        assertEquals(pick.getString(R.string.reach_max_picked_photo_number_text), ShadowToast.getTextOfLatestToast());
        assertEquals(pick.getString(R.string.photo_finish) + " (1)",
                ((Button) pick.findViewById(R.id.done)).getText().toString());
    }

    @Test
    public void thumbnailOpensPagerThatDeletesThePhoto() throws Exception {
        SelectedItemData.paths.addAll(Arrays.asList(a.getPath(), b.getPath()));
        ActivityController<PublishedActivity> controller = Robolectric.buildActivity(PublishedActivity.class)
                .setup();
        final GridView grid = (GridView) controller.get().findViewById(R.id.scroll_grid_view);
        TestSupport.waitFor(() -> SelectedItemData.itemIndex == 2);
        grid.performItemClick(null, 1, 1);
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
        assertEquals(1, ((ViewPager) photo.findViewById(R.id.viewpager)).getCurrentItem());
        photo.findViewById(R.id.photo_bt_del).performClick();

        assertEquals(Arrays.asList(a.getPath()), SelectedItemData.paths);
        assertEquals(1, SelectedItemData.bitmaps.size());
        assertEquals(1, SelectedItemData.itemIndex);
        photo.findViewById(R.id.photo_bt_exit).performClick();
        controller.pause().stop().restart().start().resume();
        TestSupport.waitFor(() -> grid.getCount() == 2);
    }
}
