/*
 * Checks that the album picker refuses a pick once the shared selection already holds
 * MAX_ITEM_INDEX + 1 photos. The static selection is filled to one below the limit. A bucket of
 * two empty files is opened from the bucket grid. The first image is clicked to take the last free
 * place, and the second click must only raise the limit toast.
 */
package com.baidu.weipai.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.GridView;

import com.baidu.weipai.R;
import com.baidu.weipai.album.SelectedItemData;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The picker keeps the whole selection within MAX_ITEM_INDEX + 1 photos. */
@RunWith(RobolectricTestRunner.class)
public class PickAlbumActivityTest {

    @Test
    public void pickerStopsAtTheLimit() throws Exception {
        // Two zero-byte files in a new "Limit" folder under the public Pictures directory give the
        // picker a bucket of exactly two images.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Limit");
        dir.mkdirs();
        for (String name : new String[] {"a.jpg", "b.jpg"}) {
            new FileOutputStream(new File(dir, name)).close();
        }
        // The selection is static and shared by every test in the process, so it is emptied first
        // and then filled with MAX_ITEM_INDEX made-up paths, leaving room for one more.
        SelectedItemData.paths.clear();
        for (int i = 0; i < SelectedItemData.MAX_ITEM_INDEX; i++) {
            SelectedItemData.paths.add("/picked/" + i + ".jpg");
        }
        PickAlbumActivity pick = Robolectric.buildActivity(PickAlbumActivity.class, new Intent()).setup().get();
        GridView buckets = (GridView) pick.findViewById(R.id.album_gridview);
        int i = 0;
        // Items of the bucket grid compare equal to folder paths, so the position of "Limit" is
        // found by scanning up from 0.
        while (!dir.getPath().equals(buckets.getItemAtPosition(i))) {
            i++;
        }
        buckets.performItemClick(null, i, i);
        GridView images = (GridView) pick.findViewById(R.id.gridview);
        images.performItemClick(null, 0, 0);
        images.performItemClick(null, 1, 1);
        assertEquals(pick.getString(R.string.reach_max_picked_photo_number_text), ShadowToast.getTextOfLatestToast());
        // The done label reads "(1)", so the refused second click added nothing.
        assertEquals(pick.getString(R.string.photo_finish) + " (1)",
                ((Button) pick.findViewById(R.id.done)).getText().toString());
        // Emptied again so later tests do not start with a full selection.
        SelectedItemData.paths.clear();
    }
}
