/*
 * Goes from the home screen's photo popup through the album picker to the publish screen, with
 * PublishSupport tapping, writing JPEGs and querying the server. The screens share static state in
 * SelectedItemData, whose bitmaps, paths and itemIndex the publish screen fills and empties. The
 * first test previews three photos, deletes one in PhotoActivity and publishes the rest, counting
 * the user's events on the server; the second deletes one prepared copy so that publishing stops
 * after one photo. freshDevice runs through PublishSupport around each test.
 */
package com.baidu.weipai.ui;

import static com.baidu.weipai.TestSupport.waitFor;
import static com.baidu.weipai.ui.PublishSupport.server;
import static com.baidu.weipai.ui.PublishSupport.takePhotoPopup;
import static com.baidu.weipai.ui.PublishSupport.tap;
import static com.baidu.weipai.ui.PublishSupport.writeJpeg;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Environment;
import android.widget.GridView;
import android.widget.TextView;

import com.baidu.weipai.R;
import com.baidu.weipai.album.PhotoActivity;
import com.baidu.weipai.album.PublishedActivity;
import com.baidu.weipai.album.SelectedItemData;
import com.baidu.weipai.utils.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Photos picked from the album are shown, trimmed in the preview and published one by one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumPublishTest {

    @Before
    @After
    public void freshDevice() throws Exception {
        PublishSupport.freshDevice();
    }

    /**
     * The number of events the server lists for user 1003 in one page; the first test compares it
     * before and after publishing.
     */
    private static int published() throws Exception {
        return server("getuserevent?user_id=1003&pn=1&rn=100").getJSONArray("events").length();
    }

    /** Picks the first n photos of a three-photo album, signed in as carol, and opens the publish screen. */
    private static ActivityController<PublishedActivity> openPublish(File trip, int n) throws Exception {
        for (int i = 0; i < 3; i++) {
            // The colour depends on i, e.g. IMG_2 is rgb(160, 120, 200), so the three pictures
            // differ.
            writeJpeg(new File(trip, "IMG_" + i + ".jpg"), Color.rgb(80 * i, 120, 200));
        }
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        tap(takePhotoPopup(home, "carol").findViewById(R.id.item_popupwindows_Photo));
        // The picker is built from the intent home started, so it gets that intent's extras.
        PickAlbumActivity pick = Robolectric.buildActivity(PickAlbumActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ((GridView) pick.findViewById(R.id.album_gridview)).performItemClick(null, 0, 0);
        GridView images = (GridView) pick.findViewById(R.id.gridview);
        // After the first album is clicked, its first n images are clicked in order in the second
        // grid.
        for (int i = 0; i < n; i++) {
            images.performItemClick(null, i, i);
        }
        tap(pick.findViewById(R.id.done));
        // The controller is returned rather than the activity so a test can drive lifecycle steps
        // later.
        return Robolectric.buildActivity(PublishedActivity.class, shadowOf(pick).getNextStartedActivity()).setup();
    }

    @Test
    public void pickedPhotosArePreviewedTrimmedAndPublished() throws Exception {
        File trip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Trip");
        int before = published();
        ActivityController<PublishedActivity> screen = openPublish(trip, 3);
        PublishedActivity publish = screen.get();
        TextView title = (TextView) publish.findViewById(R.id.title);
        GridView grid = (GridView) publish.findViewById(R.id.scroll_grid_view);
        // The grid always has one cell more than there are photos: 4 for 3 here, 3 for 2 and 1 for
        // none below.
        waitFor(() -> SelectedItemData.bitmaps.size() == 3 && grid.getCount() == 4);
        assertEquals(publish.getString(R.string.wait_to_publish_photos_text) + " (3)", title.getText());

        // Position 1 is the second photo, IMG_1; PhotoActivity is built from the intent this click
        // started.
        grid.performItemClick(null, 1, 1);
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class,
                shadowOf(publish).getNextStartedActivity()).setup().get();
        tap(photo.findViewById(R.id.photo_bt_del));
        // The grid count is only awaited after this full pause-to-resume round, as when returning
        // from another screen.
        screen.pause().stop().restart().start().resume();
        waitFor(() -> grid.getCount() == 3);
        assertEquals(publish.getString(R.string.wait_to_publish_photos_text) + " (2)", title.getText());
        // IMG_1 was removed, so IMG_2 has moved up to index 1.
        assertEquals(new File(trip, "IMG_2.jpg").getPath(), SelectedItemData.paths.get(1));

        tap(publish.findViewById(R.id.publish_button));
        // Publishing empties paths and leaves the grid with only its extra cell.
        waitFor(() -> SelectedItemData.paths.isEmpty() && grid.getCount() == 1);
        assertEquals(0, SelectedItemData.bitmaps.size() + SelectedItemData.itemIndex);
        assertEquals(publish.getString(R.string.submit_success_text), ShadowToast.getTextOfLatestToast());
        // Two photos remained after the delete, so the server must list exactly two more events.
        assertEquals(before + 2, published());

        // With nothing selected, a second tap only shows the pick-a-photo toast.
        tap(publish.findViewById(R.id.publish_button));
        assertEquals(publish.getString(R.string.ask_user_to_pick_the_publish_photo_text),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLaterPhotoThatFailsLeavesTheGridAndTitleOnThePhotosLeft() throws Exception {
        File trip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Trip");
        PublishedActivity publish = openPublish(trip, 2).get();
        GridView grid = (GridView) publish.findViewById(R.id.scroll_grid_view);
        waitFor(() -> grid.getCount() == 3);
        // The screen publishes in its HashMap's order: the second photo's prepared copy is gone.
        Map<String, Object> queue = new HashMap<>();
        // A map holding the same paths stands for the screen's publish order; its first key is
        // taken as the photo published first.
        SelectedItemData.paths.forEach(path -> queue.put(path, null));
        // With paths at indices 0 and 1, 1 - index picks the other one; e.g. a first key at index
        // 1 makes paths.get(0) the second photo.
        String second = SelectedItemData.paths.get(1 - SelectedItemData.paths.indexOf(queue.keySet().iterator().next()));
        // The prepared copy is under WEIPAI_TEMP_PATH with .jpg replaced by .JPEG, e.g. IMG_1.jpg
        // becomes IMG_1.JPEG; without it that photo's upload fails.
        new File(FileUtils.WEIPAI_TEMP_PATH + new File(second).getName().replace(".jpg", ".JPEG")).delete();

        tap(publish.findViewById(R.id.publish_button));
        // Waits until the first photo is out of paths and the progress dialog has closed.
        waitFor(() -> SelectedItemData.paths.size() == 1 && !ShadowDialog.getLatestDialog().isShowing());
        // The failed photo stays queued, so the grid holds one photo plus the extra cell and the
        // title counts 1.
        assertEquals(second, SelectedItemData.paths.get(0));
        assertEquals(2, grid.getCount());
        assertEquals(publish.getString(R.string.wait_to_publish_photos_text) + " (1)",
                ((TextView) publish.findViewById(R.id.title)).getText());
    }
}
