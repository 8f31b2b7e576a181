/*
 * Follows two paths into EventShowActivity: a tap on a hot photo in home's grid, and a tap on a
 * map cell holding several photos, which goes through GalleryActivity first. Each step takes the
 * intent the previous screen started, checks the component it names, and builds the next activity
 * from it. Server data is published through ServerData before home starts. The signed-in account
 * is the one that comments and likes, so these act on another account's photo.
 */
package com.baidu.weipai.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.weipai.R;
import com.baidu.weipai.TestSupport;
import com.baidu.weipai.model.AreaPhoto;
import com.baidu.weipai.model.Comment;
import com.baidu.weipai.model.Photo;
import com.baidu.weipai.model.Recommend;
import com.baidu.weipai.utils.IntentCacheHelper;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The photo detail opened from the hot-photo grid, and the map-cell gallery opened from a marker. */
@RunWith(RobolectricTestRunner.class)
public class EventScreensTest {

    /**
     * Key of the tapped photo's index in the intent GalleryActivity starts; it is only compared,
     * so it must match the key the gallery writes.
     */
    private static final String IMAGE_POSITION = "com.nostra13.example.universalimageloader.IMAGE_POSITION";

    @Test
    public void hotPhotoOpensDetailWhereCommentAndLikeShow() throws Exception {
        // the grid shows whole rows of three; the newest unliked photo comes first among them
        ServerData.publish(ServerData.ALICE, "Quay", 0xFF808080);
        ServerData.publish(ServerData.ALICE, "Pier", 0xFF808080);
        // publish returns the new event's id, which is how the grid cell for this photo is found.
        int eventId = ServerData.publish(ServerData.ALICE, "Harbour at dusk", 0xFF204080);
        // Signing in a second account makes the comment and the like come from someone other than
        // the photo's owner.
        ServerData.signIn("1002", "bob", ServerData.BOB);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final GridView grid = ((PullToRefreshGridView) home
                .findViewById(R.id.pull_refresh_recommend_grid_view)).getRefreshableView();
        TestSupport.waitFor(() -> grid.getCount() > 0);
        int position = 0;
        // The grid's order is not assumed; items are walked by position until the published id
        // matches.
        while (!String.valueOf(eventId).equals(((Recommend) grid.getItemAtPosition(position)).getEventId())) {
            position++;
        }
        grid.performItemClick(null, position, position);
        Intent intent = shadowOf(home).getNextStartedActivity();
        final EventShowActivity show = Robolectric.buildActivity(EventShowActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> "Harbour at dusk".equals(
                ((TextView) show.findViewById(R.id.des)).getText().toString()));
        assertEquals("alice", ((TextView) show.findViewById(R.id.txt_name)).getText().toString());

        EditText edit = (EditText) show.findViewById(R.id.event_edt);
        // An empty comment is refused with a toast and nothing is added.
        show.findViewById(R.id.btn_comment).performClick();
        assertEquals(show.getString(R.string.err_noinput), ShadowToast.getTextOfLatestToast());
        edit.setText("Lovely colours");
        show.findViewById(R.id.btn_comment).performClick();
        final ListView comments = (ListView) show.findViewById(R.id.comment_list);
        // the header row holds the photo and its details
        TestSupport.waitFor(() -> comments.getCount() == 2);
        Comment comment = (Comment) comments.getItemAtPosition(1);
        assertEquals("bob", comment.getUserName());
        assertEquals("Lovely colours", comment.getContent());
        // A successful send clears the input field.
        assertEquals("", edit.getText().toString());

        final TextView likes = (TextView) show.findViewById(R.id.txt_like_cnt);
        assertEquals("0", likes.getText().toString());
        // The first like raises the count from 0 to 1; a second only toasts, leaving the count
        // unchanged.
        show.findViewById(R.id.likeLay).performClick();
        TestSupport.waitFor(() -> "1".equals(likes.getText().toString()));
        show.findViewById(R.id.likeLay).performClick();
        assertEquals(show.getString(R.string.already_commend_note_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void markerWithSeveralPhotosOpensGalleryThenDetail() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The overlay sits on a throwaway MapView's map, and onTap is called directly with a cell,
        // so no marker has to be drawn or hit.
        PhotoOverlay overlay = new PhotoOverlay(new MapView(home, null).getMap(), home);
        AreaPhoto cell = new AreaPhoto();
        ArrayList<Photo> photos = new ArrayList<Photo>();
        for (int i = 1; i <= 2; i++) {
            Photo p = new Photo();
            p.setId(i);
            p.setPath("http://api.example/photo/pic/pspic_p" + i + ".jpg");
            photos.add(p);
        }
        cell.setPhotos(photos);
        overlay.onTap(cell);

        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        GridView grid = (GridView) gallery.findViewById(R.id.gridView);
        assertEquals(2, grid.getCount());
        // Clicking index 1 puts 1 in the intent. The photo list travels through IntentCacheHelper,
        // not the intent, which assertSame shows is the very list given to the cell.
        grid.performItemClick(null, 1, 1);
        intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(EventShowActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra(IMAGE_POSITION, 0));
        assertSame(photos, IntentCacheHelper.getInstance(ArrayList.class).getObject());
    }
}
