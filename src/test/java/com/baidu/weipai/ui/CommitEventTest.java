/*
 * Covers the commit screen end to end. shoot() goes from home's take-photo popup through an
 * answered camera request to CommitEventActivity, and choosePlace() opens AddressActivity for a
 * result and hands that result back. The tests check the first-use tip, picking and removing a
 * place, publishing with sharing and the server's listings, and saving drafts that
 * DraftBoxActivity then lists. freshDevice runs before and after each test.
 */
package com.baidu.weipai.ui;

import static com.baidu.weipai.TestSupport.waitFor;
import static com.baidu.weipai.ui.PublishSupport.answerCamera;
import static com.baidu.weipai.ui.PublishSupport.server;
import static com.baidu.weipai.ui.PublishSupport.takePhotoPopup;
import static com.baidu.weipai.ui.PublishSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.cloudsdk.social.core.MediaType;
import com.baidu.cloudsdk.social.core.SessionManager;
import com.baidu.weipai.AppContext;
import com.baidu.weipai.ConfigUtils;
import com.baidu.weipai.R;
import com.baidu.weipai.model.DraftEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Take a photo, give it a place and a text, then publish it or keep it as a draft. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommitEventTest {

    @Before
    @After
    public void freshDevice() throws Exception {
        // Both @Before and @After, so one test's state does not carry into the next.
        PublishSupport.freshDevice();
    }

    /** Home's take-photo tab → popup → camera → the commit screen with the photo. */
    private CommitEventActivity shoot(String user) throws Exception {
        // Each call builds a new home screen, while saved device state such as the closed tip
        // carries over between calls.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        tap(takePhotoPopup(home, user).findViewById(R.id.item_popupwindows_camera));
        // Answers home's camera request with a red picture; home then starts the commit screen
        // with the photo.
        answerCamera(home, Color.RED);
        Intent next = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(CommitEventActivity.class, next).setup().get();
    }

    private static int visibility(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /** Taps the pin and picks the nearest place in the list; returns its name. */
    private static String choosePlace(CommitEventActivity commit) throws Exception {
        tap(commit.findViewById(R.id.addLoc));
        // The pin starts the place list for a result; its request is kept to hand the result back.
        IntentForResult pick = shadowOf(commit).getNextStartedActivityForResult();
        AddressActivity places = Robolectric.buildActivity(AddressActivity.class, pick.intent).setup().get();
        ListView list = (ListView) places.findViewById(R.id.list);
        // Waits for rows both in the adapter and laid out, because the name is read from the first
        // child view.
        waitFor(() -> list.getCount() > 0 && list.getChildCount() > 0);
        String name = ((TextView) list.getChildAt(0).findViewById(R.id.poi_name)).getText().toString();
        // Clicking row 0 sets the picker's result; receiveResult delivers its code and intent to
        // the commit screen as a returning activity would.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(commit).receiveResult(pick.intent, shadowOf(places).getResultCode(),
                shadowOf(places).getResultIntent());
        return name;
    }

    @Test
    public void takePhotoShowsItAndTheSaveTipOnlyUntilClosed() throws Exception {
        CommitEventActivity commit = shoot("alice");
        // The shot is shown as a bitmap while the default image is hidden.
        assertTrue(((ImageView) commit.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, visibility(commit, R.id.commitMainBoard));
        assertEquals(View.GONE, visibility(commit, R.id.defImage));
        assertEquals(View.VISIBLE, visibility(commit, R.id.tipBoard));
        tap(commit.findViewById(R.id.closeView));
        assertEquals(View.GONE, visibility(commit, R.id.tipBoard));

        // A second shot no longer shows the tip, so closing it is remembered beyond the activity.
        assertEquals(View.GONE, visibility(shoot("alice"), R.id.tipBoard));
    }

    @Test
    public void placeIsPickedFromThoseNearTheDeviceAndCanBeRemoved() throws Exception {
        System.setProperty("weipai.lat", "0"); // the device has no fix yet
        System.setProperty("weipai.lng", "0");
        CommitEventActivity commit;
        try {
            commit = shoot("alice");
            tap(commit.findViewById(R.id.addLoc));
            // Without a fix the pin only shows the cannot-locate toast.
            assertEquals(commit.getString(R.string.can_not_access_current_locate_text),
                    ShadowToast.getTextOfLatestToast());
        } finally {
            // Clearing in finally keeps the zero fix out of later tests even when an assertion
            // fails.
            System.clearProperty("weipai.lat");
            System.clearProperty("weipai.lng");
        }
        // With the properties cleared, this tap lets the location be fetched; the wait below holds
        // until AppContext has location data.
        tap(commit.findViewById(R.id.addLoc));
        waitFor(() -> AppContext.getAppContext().getLocData() != null);
        assertEquals("Tiananmen", choosePlace(commit));
        assertEquals(View.VISIBLE, visibility(commit, R.id.locBoard));
        assertEquals("Tiananmen", ((TextView) commit.findViewById(R.id.locName)).getText().toString());
        // Removing the place hides the location board again.
        tap(commit.findViewById(R.id.delLoc));
        assertEquals(View.GONE, visibility(commit, R.id.locBoard));
    }

    @Test
    public void commitPublishesThePhotoEverywhereAndSharesIt() throws Exception {
        // Saves a share session that expires one hour (3,600,000 ms) from now and turns sharing
        // on, so committing also shares.
        SessionManager.getInstance(AppContext.getAppContext()).save(MediaType.SINAWEIBO.toString(),
                new SessionManager.Session(System.currentTimeMillis() + 3600000));
        ConfigUtils.getInstance().setShareSinaweibo(true);
        CommitEventActivity commit = shoot("alice");
        String place = choosePlace(commit);
        ((EditText) commit.findViewById(R.id.des)).setText("Flag raising at dawn");
        tap(commit.findViewById(R.id.commit));
        // showedToast looks through all toasts shown, so the success toast is still found after
        // the share toast has followed it.
        waitFor(() -> commit.isFinishing() && ShadowToast.showedToast("分享成功"));
        assertTrue(ShadowToast.showedToast(commit.getString(R.string.submit_success_text)));

        // The server's newest event for user 1001, one per page, is the one just published.
        JSONObject mine = server("getuserevent?user_id=1001&pn=1&rn=1").getJSONArray("events").getJSONObject(0);
        assertEquals("Flag raising at dawn", mine.getString("text"));
        int id = mine.getInt("event_id");
        // getevent returns the event as a JSON string inside the reply, so it is parsed again to
        // reach poi_name.
        assertEquals(place, new JSONObject(server("getevent?event_id=" + id).getString("event")).getString("poi_name"));
        assertTrue(contains(server("gethotphoto?start=0&count=100").getJSONArray("data"), id));
        // The event must also be in the hot list and in the map query over 116.3–116.5 by 39.8–40
        // at level 15.
        assertTrue(contains(server("geteventbygridredis?minX=116.3&maxX=116.5&minY=39.8&maxY=40&count=100&level=15")
                .getJSONArray("photos"), id));
    }

    /**
     * Linear search by event_id; an empty array gives false.
     */
    private static boolean contains(JSONArray photos, int eventId) throws Exception {
        for (int i = 0; i < photos.length(); i++) {
            if (photos.getJSONObject(i).getInt("event_id") == eventId) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void saveKeepsDraftsAndSaveAndContinueShootsAgain() throws Exception {
        CommitEventActivity commit = shoot("bob");
        ((EditText) commit.findViewById(R.id.des)).setText("first");
        // Save-and-continue keeps the draft and leaves the screen open for another shot.
        tap(commit.findViewById(R.id.save_and_continue));
        assertEquals(commit.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        // Answers the new camera request on the commit screen itself, this time with a blue
        // picture.
        answerCamera(commit, Color.BLUE);
        assertEquals(View.VISIBLE, visibility(commit, R.id.commitMainBoard));
        ((EditText) commit.findViewById(R.id.des)).setText("second");
        tap(commit.findViewById(R.id.save));
        // A plain save finishes the screen.
        assertTrue(commit.isFinishing());

        DraftBoxActivity box = Robolectric.buildActivity(DraftBoxActivity.class).setup().get();
        ListView list = (ListView) box.findViewById(R.id.lv_draft);
        // Drafts are listed newest first, so the second one saved is at position 0.
        waitFor(() -> list.getCount() == 2);
        assertEquals("second", ((DraftEvent) list.getItemAtPosition(0)).getDes());
        assertEquals("first", ((DraftEvent) list.getItemAtPosition(1)).getDes());
    }
}
