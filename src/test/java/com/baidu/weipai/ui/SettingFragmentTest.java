/*
 * Exercises the settings tab of the home screen from a signed-out start. Each test builds
 * HomeActivity, posts a handler message and idles the looper to show settings. Then it taps rows
 * and plays the screens those rows start: the sign-in form, the weibo authorising screen, the
 * draft box, offline maps and the version page. Results go back through receiveResult, and the
 * config and the visible rows are checked afterwards. controller.pause().resume() is used where
 * the tab only refreshes its rows on resume.
 */
package com.baidu.weipai.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.cloudsdk.social.core.MediaType;
import com.baidu.cloudsdk.social.core.SessionManager;
import com.baidu.cloudsdk.social.oauth.SocialOAuthActivity;
import com.baidu.sapi2.ui.LoginActivity;
import com.baidu.weipai.ConfigUtils;
import com.baidu.weipai.R;
import com.baidu.weipai.model.DBHelper;
import com.baidu.weipai.model.DraftEvent;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The settings tab: signing in and out, linked weibo accounts and their sharing, drafts, version. */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    /**
     * Kept so tests can pause and resume the home screen, which makes the tab re-read config and
     * drafts.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;
    private final ConfigUtils config = ConfigUtils.getInstance();

    @Before
    public void showSettings() {
        // The config singleton outlives each test, so the uid is cleared before the screen is
        // built to start signed out.
        config.setUid("");
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        // The message is handled on the main looper, so the looper is idled before any settings
        // view is looked up.
        home.handler.sendEmptyMessage(4);
        ShadowLooper.idleMainLooper();
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private Intent nextScreen() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The views a stand-in screen builds in code: its layout's children. */
    private static ViewGroup form(Activity screen) {
        // These screens build their views in code: child 0 of the form is the text field, and
        // child 1 is the button that submits or allows.
        return (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Presses the positive button of the most recent dialog and idles, so that anything the
     * confirmation posts has run before the asserts.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the account row and signs in on the sign-in screen it opens. */
    private void signIn(String name) {
        // Signed out, the account row starts LoginActivity. That request intent is used both to
        // build the form and to route its result back.
        home.findViewById(R.id.baidu_login).performClick();
        Intent request = nextScreen();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request).setup().get();
        ((EditText) form(login).getChildAt(0)).setText(name);
        form(login).getChildAt(1).performClick();
        // Hands the form's result code and intent back to home as if the sign-in screen had
        // returned.
        shadowOf(home).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    /** Taps a link row, then allows or backs out on the authorising screen it opens. */
    private void authorise(int row, MediaType media, boolean allow) {
        home.findViewById(row).performClick();
        Intent request = nextScreen();
        // The authorising screen is told which network to link through the "media_type" extra.
        assertEquals(media.toString(), request.getStringExtra("media_type"));
        SocialOAuthActivity screen = Robolectric.buildActivity(SocialOAuthActivity.class, request).setup().get();
        if (allow) {
            form(screen).getChildAt(1).performClick();
        } else {
            // Backing out finishes the screen without allowing, which must leave the account
            // unlinked.
            screen.onBackPressed();
        }
    }

    @Test
    public void signInAndSignOutAfterConfirming() {
        assertEquals(home.getString(R.string.login_baidu_account), text(R.id.tv_baidu_login));
        signIn("alice");
        // Signing in as "alice" yields uid 1001 and alice's BDUSS.
        assertEquals("1001", config.getUid());
        assertEquals("BDUSS-alice-7f3a9c21e5", config.getBduss());
        assertEquals(home.getString(R.string.exit_baidu_account_text), text(R.id.tv_baidu_login));
        // A Sina link is made first so that the sign-out below can be seen to remove it.
        authorise(R.id.sinaweibo_bind, MediaType.SINAWEIBO, true);

        home.findViewById(R.id.baidu_login).performClick();
        // The negative button cancels the sign-out, so the uid is unchanged.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("1001", config.getUid());
        home.findViewById(R.id.baidu_login).performClick();
        confirm();
        assertEquals("", config.getUid());
        assertEquals("", config.getUname());
        assertEquals("", config.getBduss());
        assertEquals(home.getString(R.string.login_baidu_account), text(R.id.tv_baidu_login));
        // The linked account goes with the user.
        assertNull(SessionManager.getInstance(home).get(MediaType.SINAWEIBO.toString()));
        assertEquals(home.getString(R.string.bind_sina_weibo_account_text), text(R.id.tv_sinaweibo_bind));
    }

    @Test
    public void linkWeiboAccountsChooseSharingAndUnlink() {
        signIn("bob");
        View sinaSync = home.findViewById(R.id.sinaweibo);
        View qqSync = home.findViewById(R.id.qqweibo);
        CheckBox sinaBox = (CheckBox) home.findViewById(R.id.check_sinaweibo);
        // The sharing row stays hidden until its network is linked.
        assertFalse(sinaSync.isShown());
        authorise(R.id.sinaweibo_bind, MediaType.SINAWEIBO, true);
        assertEquals(home.getString(R.string.unbind_sina_weibo_account_text), text(R.id.tv_sinaweibo_bind));
        assertTrue(sinaSync.isShown());
        // A fresh link turns sharing on, both on the check box and in config.
        assertTrue(sinaBox.isChecked());
        assertTrue(config.isShareSinaweibo());
        // Tapping the row flips the box and the saved flag together.
        sinaSync.performClick();
        assertFalse(sinaBox.isChecked());
        assertFalse(config.isShareSinaweibo());

        // Backing out links nothing; allowing links Tencent too.
        authorise(R.id.qqweibo_bind, MediaType.QQWEIBO, false);
        assertEquals(home.getString(R.string.bind_tx_weibo_account_text), text(R.id.tv_qqweibo_bind));
        assertFalse(qqSync.isShown());
        authorise(R.id.qqweibo_bind, MediaType.QQWEIBO, true);
        assertEquals(home.getString(R.string.unbind_tx_weibo_account_text), text(R.id.tv_qqweibo_bind));
        assertTrue(qqSync.isShown());
        assertTrue(config.isShareQqweibo());

        // The switches keep their state when the screen comes back.
        controller.pause().resume();
        assertFalse(sinaBox.isChecked());
        assertFalse(config.isShareSinaweibo());
        assertTrue(((CheckBox) home.findViewById(R.id.check_qqweibo)).isChecked());

        // Once linked, the same row unlinks after a confirmation. That clears the Tencent session,
        // hides its row, turns its sharing off and leaves Sina linked.
        home.findViewById(R.id.qqweibo_bind).performClick();
        confirm();
        assertEquals(home.getString(R.string.bind_tx_weibo_account_text), text(R.id.tv_qqweibo_bind));
        assertFalse(qqSync.isShown());
        assertFalse(config.isShareQqweibo());
        assertNull(SessionManager.getInstance(home).get(MediaType.QQWEIBO.toString()));
        assertTrue(sinaSync.isShown());
    }

    @Test
    public void draftRowOpensDraftBoxAndShowsWhenThereAreDrafts() throws Exception {
        // While signed out, the draft row opens sign-in instead of the draft box.
        home.findViewById(R.id.draft).performClick();
        assertEquals(LoginActivity.class.getName(), nextScreen().getComponent().getClassName());
        signIn("carol");
        controller.pause().resume();
        // With no drafts stored, the new-draft dot stays hidden.
        assertFalse(home.findViewById(R.id.draft_new).isShown());

        DraftEvent draft = new DraftEvent();
        // The draft is stored under uid 1003, and after resume the dot appears and the row opens
        // DraftBoxActivity.
        draft.setUid("1003");
        OpenHelperManager.getHelper(home, DBHelper.class).getDao(DraftEvent.class).create(draft);
        controller.pause().resume();
        assertTrue(home.findViewById(R.id.draft_new).isShown());
        home.findViewById(R.id.draft).performClick();
        assertEquals(DraftBoxActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void offlineMapRowOpensTheMapsAndDropsItsDot() {
        // The offline-map dot shows from the start and is gone once the maps screen has been
        // opened and the tab resumed.
        assertTrue(home.findViewById(R.id.offline_new).isShown());
        home.findViewById(R.id.offlineMap).performClick();
        assertEquals(OfflineMapActivity.class.getName(), nextScreen().getComponent().getClassName());
        controller.pause().resume();
        assertFalse(home.findViewById(R.id.offline_new).isShown());
    }

    @Test
    public void versionRowShowsTheAppsVersion() {
        home.findViewById(R.id.version).performClick();
        // The version screen is built from the intent the row started, so its title and version
        // text come from that launch.
        VersionShowActivity screen = Robolectric.buildActivity(VersionShowActivity.class, nextScreen()).setup().get();
        assertEquals(screen.getString(R.string.setting_app_version_text),
                ((TextView) screen.findViewById(R.id.title)).getText().toString());
        assertEquals("Weipai for Android 1.0.1",
                ((TextView) screen.findViewById(R.id.detail_version)).getText().toString());
    }
}
