/*
 * Tests the photo detail screen, EventShowActivity, and the full-screen viewer, ShowPhotoActivity,
 * that it starts for a result. The detail can be opened with an "id" extra, or with photos placed
 * in IntentCacheHelper's ArrayList. Replying to a comment pre-fills an "@name " mention that is
 * sent with the typed text. Tapping the shown photo starts the viewer with the ids and image paths
 * under a shared extra-key prefix. In the viewer, a long press opens a popup for saving or
 * reporting, and back returns the viewed position to the detail. A last test checks that
 * CommentAdapter resets a recycled row for an audio comment.
 */
package com.baidu.weipai.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.baidu.weipai.R;
import com.baidu.weipai.TestSupport;
import com.baidu.weipai.adapter.CommentAdapter;
import com.baidu.weipai.model.Comment;
import com.baidu.weipai.model.Photo;
import com.baidu.weipai.utils.FileUtils;
import com.baidu.weipai.utils.IntentCacheHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The photo detail's reply and its full-screen viewer with save, report and back. */
@RunWith(RobolectricTestRunner.class)
public class PhotoDetailTest {

    /**
     * Shared prefix of the extra keys the two screens exchange, such as IDS and IMAGES.
     */
    private static final String PREFIX = "com.nostra13.example.universalimageloader.";

    /** Taps the detail's shown photo; returns the viewer it asks for. */
    private static Intent tapPhoto(EventShowActivity detail) throws Exception {
        // Pager pages appear only after the photo has loaded, so the first child is awaited before
        // it is clicked.
        final ViewPager pager = (ViewPager) detail.findViewById(R.id.viewpager);
        TestSupport.waitFor(() -> pager.getChildCount() > 0);
        pager.getChildAt(0).performClick();
        // The viewer is started for a result. That is why the detail can later be handed the
        // viewer's result with the same intent.
        IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(ShowPhotoActivity.class.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    /**
     * Presses at (20, 20) and advances the main looper a full second, past the platform's
     * long-press timeout, so the long-press callback fires before the release.
     */
    private static void longPress(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 20, 20, 0));
    }

    @Test
    public void replyToCommentThenPhotoOpensViewer() throws Exception {
        int eventId = ServerData.publish(ServerData.ALICE, "Old town gate", 0xFF808000);
        // A comment from another account. After it the list is expected to hold two entries, with
        // the comment at position 1.
        ServerData.call("addcomment", "event_id", "" + eventId, "BDUSS", ServerData.BOB, "content",
                "Great shot");
        ServerData.signIn("1003", "carol", ServerData.CAROL);
        final EventShowActivity detail = Robolectric.buildActivity(EventShowActivity.class,
                new Intent().putExtra("id", eventId)).setup().get();
        final ListView comments = (ListView) detail.findViewById(R.id.comment_list);
        TestSupport.waitFor(() -> comments.getCount() == 2);

        // The reply button of the comment's row fills the input with the commenter's mention. The
        // mention arrives asynchronously, hence the wait.
        comments.getAdapter().getView(1, null, comments).findViewById(R.id.img_bg_reply).performClick();
        final EditText edit = (EditText) detail.findViewById(R.id.event_edt);
        TestSupport.waitFor(() -> "@bob ".equals(edit.getText().toString()));
        edit.append("thank you");
        detail.findViewById(R.id.btn_comment).performClick();
        // Sending adds a third entry at position 2. It carries the signed-in user's name and the
        // mention followed by the appended text.
        TestSupport.waitFor(() -> comments.getCount() == 3);
        Comment reply = (Comment) comments.getItemAtPosition(2);
        assertEquals("carol", reply.getUserName());
        assertEquals("@bob thank you", reply.getContent());

        Intent viewer = tapPhoto(detail);
        // A detail opened by id hands the viewer just that one id, with a .jpg path for its image.
        assertArrayEquals(new int[] {eventId}, viewer.getIntArrayExtra(PREFIX + "IDS"));
        assertTrue(viewer.getStringArrayExtra(PREFIX + "IMAGES")[0].endsWith(".jpg"));
    }

    @Test
    public void viewerSwipesSavesReportsAndReturnsPosition() throws Exception {
        ServerData.publish(ServerData.ALICE, "Lantern", 0xFF2060A0);
        ServerData.publish(ServerData.ALICE, "Bridge", 0xFFA02060);
        // the two newest of alice's photos, as her gallery hands them to the detail
        JSONArray events = ServerData.call("getuserevent", "user_id", "1001", "pn", "1", "rn", "2")
                .getJSONArray("events");
        ArrayList<Photo> photos = new ArrayList<Photo>();
        for (int i = 0; i < 2; i++) {
            Photo p = new Photo();
            p.setId(events.getJSONObject(i).getInt("event_id"));
            p.setPath(events.getJSONObject(i).getString("path"));
            photos.add(p);
        }
        // The detail is then built with no extras, so its photos come from this cached list.
        IntentCacheHelper.getInstance(ArrayList.class).setObject(photos);
        EventShowActivity detail = Robolectric.buildActivity(EventShowActivity.class).setup().get();
        Intent intent = tapPhoto(detail);
        final ShowPhotoActivity viewer = Robolectric.buildActivity(ShowPhotoActivity.class, intent).setup().get();
        final ViewPager pager = (ViewPager) viewer.findViewById(R.id.show_photo_viewpager);
        assertEquals(2, pager.getAdapter().getCount());

        // Moves to the second page and waits until that page holds a decoded bitmap, so there is
        // an image to save.
        pager.setCurrentItem(1);
        TestSupport.waitFor(() -> pager.getChildCount() == 2
                && ((ImageView) pager.getChildAt(1)).getDrawable() instanceof BitmapDrawable);
        View page = pager.getChildAt(1);
        longPress(page);
        // The long press opens a PopupWindow. It is found as the application's latest popup and
        // reused for the later presses.
        PopupWindow options = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        options.getContentView().findViewById(R.id.option_save_photo).performClick();
        String saved = viewer.getString(R.string.save_photo_success_to_text);
        TestSupport.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(saved));
        // The success toast is the saved-to text followed by the file path. Cutting off the prefix
        // gives the path, and that file must be non-empty.
        assertTrue(new File(ShadowToast.getTextOfLatestToast().substring(saved.length())).length() > 0);
        // a file where the photo folder should be: the save fails and says so
        File root = new File(FileUtils.WEIPAI_ROOT_PATH);
        File aside = new File(root.getPath() + ".aside");
        // Moves the photo folder aside and puts a plain file at its path, so the save cannot write
        // there. The finally block deletes that file and moves the folder back even if an
        // assertion fails.
        assertTrue(root.renameTo(aside) && root.createNewFile());
        try {
            // Snapshots the toast count, so the wait looks for a new toast rather than rereading
            // the earlier success toast.
            final int toasts = ShadowToast.shownToastCount();
            longPress(page);
            options.getContentView().findViewById(R.id.option_save_photo).performClick();
            TestSupport.waitFor(() -> ShadowToast.shownToastCount() > toasts);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("save file failed"));
        } finally {
            assertTrue(root.delete() && aside.renameTo(root));
        }

        longPress(page);
        options.getContentView().findViewById(R.id.option_report_photo).performClick();
        View form = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) form.findViewById(R.id.raise_photo_illegal_option_contact)).setText("alice@example.com");
        ((EditText) form.findViewById(R.id.raise_photo_illegal_option_descrption)).setText("Not mine");
        // Only the two text fields are filled, and confirm answers with the ask-to-fill-in toast.
        // The report goes through only after spinner item 4 is chosen.
        form.findViewById(R.id.confirm_button).performClick();
        assertEquals(viewer.getString(R.string.option_report_illegal_option_ask_user_for_fill_data_text),
                ShadowToast.getTextOfLatestToast());
        ((Spinner) form.findViewById(R.id.photo_illegal_type_spinner)).setSelection(4);
        form.findViewById(R.id.confirm_button).performClick();
        TestSupport.waitFor(() -> viewer.getString(R.string.report_photo_success_text)
                .equals(ShadowToast.getTextOfLatestToast()));

        // Back finishes the viewer with RESULT_OK. Its result intent, delivered to the detail,
        // moves the detail's pager to position 1, the page the viewer was on.
        viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        shadowOf(detail).receiveResult(intent, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
        assertEquals(1, ((ViewPager) detail.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void recycledRowOfAnAudioCommentShowsItsButtonNotTheLastText() {
        Comment text = new Comment();
        text.setContent("Great shot");
        Comment audio = new Comment();
        audio.setAudio("voice.amr");
        CommentAdapter adapter = new CommentAdapter(RuntimeEnvironment.getApplication(),
                Arrays.asList(text, audio));
        // The row is built for the text comment, then passed back as the convert view for the
        // audio comment. assertSame confirms the adapter reused it rather than inflating a new
        // row.
        View row = adapter.getView(0, null, null);
        assertSame(row, adapter.getView(1, row, null));
        assertEquals(View.GONE, row.findViewById(R.id.text_content).getVisibility());
        View play = row.findViewById(R.id.play_comment);
        assertEquals(View.VISIBLE, play.getVisibility());
        // The play button's parent must also be visible, or the button would stay hidden inside
        // it.
        assertEquals(View.VISIBLE, ((View) play.getParent()).getVisibility());
    }
}
