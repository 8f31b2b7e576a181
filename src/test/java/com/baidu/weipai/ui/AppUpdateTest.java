/*
 * Drives the app update flow. Before each test the home screen is started, the test waits for the
 * service intent it sends, runs DownloadService on it and keeps the alert dialog it shows. The
 * tests then accept the offer and follow progress to the install intent, decline it, or resume
 * from download records saved with FileService. Progress is read by inflating the notification's
 * RemoteViews, while the main looper is stepped one task at a time so that a single progress state
 * can be caught.
 */
package com.baidu.weipai.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.weipai.R;
import com.baidu.weipai.TestSupport;
import com.baidu.weipai.api.FileService;
import com.baidu.weipai.service.DownloadService;
import com.baidu.weipai.utils.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The server offers version 1.1 (code 2) of 102400 bytes; the app is version 1. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationManager notifications;
    private AlertDialog dialog;

    /** Starts the app and lets the update service it starts show its offer. */
    @Before
    public void offer() throws Exception {
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Robolectric.buildActivity(HomeActivity.class).setup();
        // peekNextStartedService leaves the intent queued, so getNextStartedService below still
        // returns it.
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create()
                .startCommand(0, 1);
        // The offer is the latest alert dialog once the service has handled its start command.
        dialog = ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The notification's text and bar as drawn now, or null while it shows nothing yet. */
    private String progressShown() {
        // No notification yet means no progress to read.
        if (shadowOf(notifications).size() == 0) {
            return null;
        }
        // Only the first notification is read.
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        // apply inflates the RemoteViews into a view, so the tip and bar hold the values last set
        // on them.
        View view = n.contentView.apply(app, null);
        String tips = ((TextView) view.findViewById(R.id.download_process_tips)).getText().toString();
        // An empty tip counts as nothing shown; otherwise tip, a space and the bar's progress are
        // joined, e.g. the downloaded text + "37% 37".
        return tips.isEmpty() ? null
                : tips + " " + ((ProgressBar) view.findViewById(R.id.download_progressbar)).getProgress();
    }

    @Test
    public void updateNowDownloadsWithProgressAndAsksToInstall() throws Exception {
        String offer = shadowOf(dialog).getMessage().toString();
        assertTrue(offer, offer.contains("1.1.2"));
        // 102400 bytes / 1048576 is 0.098 MB, shown with two decimals as 0.10.
        assertTrue(offer, offer.contains("0.10 MB"));
        assertTrue(offer, offer.contains("(1) Photos on the map load faster\n(2) See who liked your photo"
                + " in the inbox\n(3) Fewer crashes"));
        // Positive button: update now.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // One message at a time, so the first progress the notification shows can be read.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        String progress = null;
        Intent install = null;
        // Up to 1000 rounds: sleep 10 ms while the looper is idle so the download thread can post,
        // otherwise run one task; the loop ends when the installer activity is started.
        for (int i = 0; i < 1000 && install == null; i++) {
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
            // Only the first progress seen is kept, as later updates overwrite the same
            // notification.
            if (progress == null) {
                progress = progressShown();
            }
            install = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(progress);
        // The percent is the number after the last space, so the assertion checks that the tip and
        // the bar agree, e.g. 40% with the bar at 40.
        int percent = Integer.parseInt(progress.substring(progress.lastIndexOf(' ') + 1));
        assertEquals(app.getString(R.string.already_download_text) + percent + "% " + percent, progress);

        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        byte[] apk = Files.readAllBytes(Paths.get(install.getData().getPath()));
        // The whole downloaded file is read: it must hold the offered 102400 bytes, the last one,
        // at index 102399, being 255.
        assertEquals(102400, apk.length);
        assertEquals((byte) 255, apk[102399]);
        // The notification is removed once the download has finished.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void laterClosesTheOffer() {
        // Negative button: later.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs posted work so the dismissal takes effect before the checks.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(0, shadowOf(notifications).size());
        // Neither an installer nor a download notification follows a decline.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void resumingABigPackageShowsTheShareKept() throws Exception {
        // 22,000,000 bytes of a 22,100,000-byte package were kept from an earlier run
        String url = "http://devserver.example:8010/photo/downloadapp/";
        // An empty file is created at the package path while the records claim 22,000,000 bytes.
        File apk = new File(FileUtils.WEIPAI_ROOT_PATH, "weipai.apk");
        apk.getParentFile().mkdirs();
        apk.createNewFile();
        Map<Integer, Integer> kept = new HashMap<Integer, Integer>();
        // FileService saves a map from integer keys to byte counts; key 1 gets 22,000,000.
        kept.put(1, 22000000);
        FileService records = new FileService(app);
        records.save(url, kept);
        try {
            // The intent names the same URL and a size of 22,100,000; start id 2.
            Robolectric.buildService(DownloadService.class, new Intent(app, DownloadService.class)
                    .putExtra("url", url).putExtra("size", 22100000).putExtra("feature", "")
                    .putExtra("version_name", "1.1.2")).create().startCommand(0, 2);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // 22,000,000 / 22,100,000 is 99.55%, shown truncated as 99; kept × 100 would be
            // 2,200,000,000, above Integer.MAX_VALUE of 2,147,483,647 in int arithmetic.
            String expected = app.getString(R.string.already_download_text) + "99% 99";
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            String shown = null;
            // Up to 500 rounds, stopping as soon as the expected text shows.
            for (int i = 0; i < 500 && !expected.equals(shown); i++) {
                if (looper.isIdle()) {
                    Thread.sleep(10);
                } else {
                    looper.runOneTask();
                }
                // Keeps the last non-null reading, so a notification with an empty tip does not
                // erase it.
                shown = progressShown() == null ? shown : progressShown();
            }
            assertEquals(expected, shown);
            // the server has no such bytes: the download stops and says so
            TestSupport.waitFor(() -> app.getString(R.string.network_request_failed_text)
                    .equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // the records outlive the test, as the database does
            records.delete(url);
            // Removes the empty package file so later tests start without it.
            apk.delete();
        }
    }
}
