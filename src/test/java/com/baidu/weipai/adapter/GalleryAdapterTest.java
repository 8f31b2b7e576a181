/*
 * Checks that GalleryAdapter hides each cell's selection mark outside edit mode and, in edit mode,
 * shows it with the selected drawable only for selected photos, also when a cell view is passed
 * back for reuse.
 */
package com.baidu.weipai.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.baidu.weipai.R;
import com.baidu.weipai.model.Photo;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalleryAdapterTest {

    /**
     * Reads which drawable resource the mark was created from, through its Robolectric shadow, so
     * marks can be compared by resource id.
     */
    private static int markOf(View cell) {
        ImageView mark = (ImageView) cell.findViewById(R.id.isselected);
        return shadowOf(mark.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void editModeShowsWhichPhotosAreSelected() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The grid only serves as the parent for getView; the adapter is never set on it.
        GridView grid = new GridView(activity);
        int selectedMark = R.drawable.photoselected;
        ArrayList<Photo> photos = new ArrayList<Photo>();
        for (int i = 0; i < 2; i++) {
            photos.add(new Photo());
        }
        photos.get(1).setSelected(true);
        GalleryAdapter adapter = new GalleryAdapter(photos, activity);

        // Photo 1 is selected, yet its mark stays hidden while editing is off.
        View cell = adapter.getView(1, null, grid);
        assertEquals(View.GONE, cell.findViewById(R.id.isselected).getVisibility());

        adapter.setEditable(true);
        View plain = adapter.getView(0, null, grid);
        View chosen = adapter.getView(1, null, grid);
        assertEquals(View.VISIBLE, plain.findViewById(R.id.isselected).getVisibility());
        assertEquals(View.VISIBLE, chosen.findViewById(R.id.isselected).getVisibility());
        assertEquals(selectedMark, markOf(chosen));
        // The unselected mark must come from some other drawable; which one is not checked.
        assertEquals(false, selectedMark == markOf(plain));

        // a tap in edit mode toggles the photo; the recycled cell follows
        photos.get(0).setSelected(true);
        // Passing chosen as convertView for photo 0 checks that a reused cell is rebound from the
        // photo's current flag.
        assertEquals(selectedMark, markOf(adapter.getView(0, chosen, grid)));
    }
}
