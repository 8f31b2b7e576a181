/*
 * Drives the draft box under Robolectric, checking both the list and what the server holds. Each
 * test signs in through the settings' draft row, writes drafts straight into the ORMLite table,
 * and builds DraftBoxActivity from the intent home started. It then acts on list rows and buttons.
 * The row helpers read child views by visible index, so they are only valid after waitFor has seen
 * the expected row count. confirm and menu idle the main looper so work posted by a dialog click
 * runs before the next check.
 */
package com.baidu.weipai.ui;

import static com.baidu.weipai.TestSupport.waitFor;
import static com.baidu.weipai.ui.PublishSupport.server;
import static com.baidu.weipai.ui.PublishSupport.signIn;
import static com.baidu.weipai.ui.PublishSupport.tap;
import static com.baidu.weipai.ui.PublishSupport.writeJpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.weipai.R;
import com.baidu.weipai.model.DBHelper;
import com.baidu.weipai.model.DraftEvent;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The draft box, opened from the settings' draft row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DraftBoxTest {
    /**
     * Set by openBox and read by every helper, so each test must call openBox first.
     */
    private DraftBoxActivity box;
    private ListView list;

    /**
     * Running the reset both before and after each test means even a failing test leaves no
     * drafts, files or sign-in behind.
     */
    @Before
    @After
    public void freshDevice() throws Exception {
        PublishSupport.freshDevice();
    }

    /** Signs carol in through the draft row, leaves drafts on the device, then opens the box. */
    private void openBox(String... texts) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        tap(home.findViewById(R.id.setting));
        // The draft row is tapped before signing in so sign-in is reached from that row; it is
        // tapped again once the drafts are stored, so the box reads them when it opens.
        tap(home.findViewById(R.id.draft));
        signIn(home, "carol");
        // A draft under uid 1002 is stored too. The wait below expects only the texts' count, so
        // it proves another user's drafts stay out of the list.
        draft("1002", "bob's");
        // Drafts are stored in the order given and listed newest first, so for one, two, three the
        // first test finds three at row 0 and one at row 2.
        for (String text : texts) {
            draft("1003", text);
        }
        tap(home.findViewById(R.id.draft));
        // The box is built from the intent home actually started, so it receives whatever extras
        // home put there.
        box = Robolectric.buildActivity(DraftBoxActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        list = (ListView) box.findViewById(R.id.lv_draft);
        // Rows are real child views, so the wait counts children; with three texts it waits for
        // three.
        waitFor(() -> list.getChildCount() == texts.length);
    }

    /**
     * Each draft gets its own new JPEG in the app's files directory, so the list and the preview
     * have a real picture to decode; the location is the same for every draft.
     */
    private static void draft(String uid, String text) throws Exception {
        File photo = File.createTempFile("draft", ".jpg", RuntimeEnvironment.getApplication().getFilesDir());
        writeJpeg(photo, Color.GREEN);
        DraftEvent draft = new DraftEvent();
        draft.setUid(uid);
        draft.setDes(text);
        draft.setPath(photo.getPath());
        draft.setLat(39.9151);
        draft.setLng(116.4040);
        // OpenHelperManager hands out the shared DBHelper, so the row is written to the database
        // the activity opens.
        Dao<DraftEvent, Integer> dao = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(),
                DBHelper.class).getDao(DraftEvent.class);
        dao.create(draft);
    }

    private String text(int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.titleItem)).getText().toString();
    }

    private boolean checked(int row) {
        return ((CheckBox) list.getChildAt(row).findViewById(R.id.checkItem)).isChecked();
    }

    /**
     * Presses the positive button of the newest AlertDialog, then idles the main looper so the
     * work the click posts has run before the caller checks.
     */
    private void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Clicking the row opens its menu, whose item 0 must be preview. The tests use index 0
     * preview, 1 send, 2 edit and 3 delete.
     */
    private void menu(int row, int action) {
        list.performItemClick(list.getChildAt(row), row, row);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(box.getString(R.string.action_preview_text), shadowOf(dialog).getItems()[0]);
        shadowOf(dialog).clickOnItem(action);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the text of the first event the server lists for user 1003, which the tests take as
     * the latest one sent.
     */
    private String newestOnServer() throws Exception {
        return server("getuserevent?user_id=1003&pn=1&rn=1").getJSONArray("events").getJSONObject(0).getString("text");
    }

    @Test
    public void listsTheUsersDraftsSelectsDeletesAndCommitsThem() throws Exception {
        openBox("one", "two", "three");
        assertEquals("three", text(0));
        assertEquals("one", text(2));
        assertEquals(box.getString(R.string.draft) + " (3)", ((TextView) box.findViewById(R.id.title)).getText());
        // Robolectric's screen is 320 dp wide: the four buttons keep one line each, in one row.
        ShadowLooper.idleMainLooper();
        for (int id : new int[] {R.id.btn_selectall, R.id.btn_selectno, R.id.btn_delete, R.id.btn_commit}) {
            TextView button = (TextView) box.findViewById(id);
            assertEquals(1, button.getLineCount());
            assertEquals(0, button.getTop());
        }

        tap(box.findViewById(R.id.btn_selectall));
        waitFor(() -> checked(0) && checked(1) && checked(2));
        tap(box.findViewById(R.id.btn_selectno));
        waitFor(() -> !checked(0) && !checked(1) && !checked(2));

        // Tapping the check area of row 0, the newest draft "three", selects only that draft.
        tap(list.getChildAt(0).findViewById(R.id.relativeLayout_check));
        assertTrue(checked(0));
        tap(box.findViewById(R.id.btn_delete));
        // Delete asks first; once confirmed, "three" is gone and "two" moves to the top.
        confirm();
        waitFor(() -> list.getChildCount() == 2 && "two".equals(text(0)));
        assertEquals(box.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());

        // Row 0 is now "two", so the commit sends only that draft.
        tap(list.getChildAt(0).findViewById(R.id.relativeLayout_check));
        box.findViewById(R.id.btn_commit).performClick();
        // The progress dialog is taken right after the click, while the send is still running.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor(() -> list.getChildCount() == 1 && !progress.isShowing());
        // Progress equal to max shows every selected draft was counted before the dialog closed.
        assertEquals(progress.getMax(), progress.getProgress());
        assertEquals("one", text(0));
        assertEquals("two", newestOnServer());
    }

    @Test
    public void rowMenuEditsPreviewsSendsAndDeletes() throws Exception {
        openBox("one", "two", "three");
        // Action 2 on row 0 opens the edit popup, filled with that draft's text.
        menu(0, 2);
        View edit = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("three", ((EditText) edit.findViewById(R.id.des)).getText().toString());
        ((EditText) edit.findViewById(R.id.des)).setText("three, edited");
        tap(edit.findViewById(R.id.btn_ok));
        waitFor(() -> "three, edited".equals(text(0)));

        // Previewing row 1 opens the pager at index 1 over all three drafts. Paging to 2 and
        // finishing returns 2 as preview_position, which is then handed back to the box.
        menu(1, 0);
        IntentForResult preview = shadowOf(box).getNextStartedActivityForResult();
        PreviewDraftItemActivity pages = Robolectric.buildActivity(PreviewDraftItemActivity.class, preview.intent)
                .setup().get();
        ViewPager pager = (ViewPager) pages.findViewById(R.id.preview_photos_view_pager);
        waitFor(() -> pager.getAdapter().getCount() == 3 && pager.getCurrentItem() == 1);
        pager.setCurrentItem(2);
        pages.finish();
        assertEquals(2, shadowOf(pages).getResultIntent().getIntExtra("preview_position", -1));
        shadowOf(box).receiveResult(preview.intent, shadowOf(pages).getResultCode(), shadowOf(pages).getResultIntent());

        // Action 1 sends the edited top draft, leaving two rows and making it the newest event on
        // the server.
        menu(0, 1);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("three, edited", newestOnServer());

        // Deleting row 1, "one", after confirming leaves only "two", and the box stays open.
        menu(1, 3);
        confirm();
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("two", text(0));
        assertFalse(box.isFinishing());
    }

    @Test
    public void aDraftSentAfterACancelledBatchFinishesAndSaysSo() throws Exception {
        // Both drafts are selected and committed, then the progress dialog is cancelled. One draft
        // is still sent, "two", the newest, so one row is left.
        openBox("one", "two");
        tap(box.findViewById(R.id.btn_selectall));
        waitFor(() -> checked(0) && checked(1));
        box.findViewById(R.id.btn_commit).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        progress.cancel();
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("two", newestOnServer());

        // Sending the last draft from its menu after that batch must empty the list, leave the old
        // dialog closed and show the success toast.
        menu(0, 1);
        waitFor(() -> "one".equals(newestOnServer()) && list.getChildCount() == 0);
        assertFalse(progress.isShowing());
        assertEquals(box.getString(R.string.submit_success_text), ShadowToast.getTextOfLatestToast());
    }
}
