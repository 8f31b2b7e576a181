/*
 * Opens the rules, feedback and update screens from their settings rows and plays each one
 * through. Each test shows the settings tab, taps a row, checks the started intent names the
 * expected activity and builds that activity from it. Feedback and update answer after a delay, so
 * TestSupport.waitFor polls until the screen finishes or fills its text. The update tests also
 * read services started on the application, where a download is expected.
 */
package com.baidu.weipai.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.weipai.R;
import com.baidu.weipai.TestSupport;
import com.baidu.weipai.service.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Opens the rules, feedback and update screens from their rows in the settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {

    private HomeActivity home;

    /**
     * The handler message is handled on the main looper, so the looper is idled before rows are
     * looked up.
     */
    private void showSettings() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.handler.sendEmptyMessage(4);
        ShadowLooper.idleMainLooper();
    }

    /** Taps the settings row and returns the screen it opens. */
    private <T extends BaseActivity> T open(int row, Class<T> screen) {
        home.findViewById(row).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void aboutRowShowsRules() {
        showSettings();
        ServiceRuleActivity rules = open(R.id.about, ServiceRuleActivity.class);
        assertEquals(rules.getString(R.string.rule_content),
                ((TextView) rules.findViewById(R.id.txt_rule)).getText().toString());
    }

    @Test
    public void feedbackRowSendsFeedback() throws Exception {
        showSettings();
        final SuggestionActivity form = open(R.id.feedback, SuggestionActivity.class);
        form.findViewById(R.id.btn_commit_suggest).performClick();
        // An empty feedback is refused with a toast and is not sent.
        assertEquals(form.getString(R.string.err_noinput), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.content)).setText("Please add a night mode");
        form.findViewById(R.id.btn_commit_suggest).performClick();
        // Sending runs off the main thread, so the test waits for the form to finish before
        // checking the success toast.
        TestSupport.waitFor(() -> form.isFinishing());
        assertEquals(form.getString(R.string.feedback_success_info_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateRowStartsDownloadOfNewerVersion() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        showSettings();
        // The home screen's own check at start offers the same version: let it finish first.
        TestSupport.waitFor(() -> app.getNextStartedService() != null);
        final UpdataActivity update = open(R.id.update, UpdataActivity.class);
        TestSupport.waitFor(() -> update.isFinishing());
        // The row's check queues a second DownloadService start. Its extras carry the offered
        // version name and a size of 102400.
        Intent service = app.getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals("1.1.2", service.getStringExtra("version_name"));
        assertEquals(102400, service.getIntExtra("size", 0));
    }

    @Test
    public void updateRowSaysCurrent() throws Exception {
        // The server offers 1.1 (code 2): make the installed app that version.
        PackageInfo installed = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // The package info is changed before the home screen is built, so every version check
        // reads these values.
        installed.versionCode = 2;
        installed.versionName = "1.1";
        showSettings();
        UpdataActivity update = open(R.id.update, UpdataActivity.class);
        final TextView text = (TextView) update.findViewById(R.id.txt_update);
        TestSupport.waitFor(() -> text.getText().length() > 0);
        // When no download is offered, the screen shows the version_detail text and stays open.
        assertEquals(update.getString(R.string.version_detail, "1.1.2"), text.getText().toString());
        assertFalse(update.isFinishing());
    }
}
