package com.baidu.weipai.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.weipai.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Offline maps: the city list, and starting, pausing, resuming and cancelling a city's download. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapActivityTest {

    private ActivityController<OfflineMapActivity> controller;
    private ListView list;

    @Before
    public void open() {
        controller = Robolectric.buildActivity(OfflineMapActivity.class).setup();
        list = (ListView) controller.get().findViewById(R.id.lv_offline_city);
    }

    /** The row as the list would draw it now. */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** The percentage a row shows, or null when it shows none. */
    private String percent(int position) {
        TextView status = (TextView) row(position).findViewById(R.id.tv_download_status);
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : null;
    }

    /** Taps a row and picks an action from the menu it opens. */
    private void choose(int position, int action) {
        list.performItemClick(row(position), position, position);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    }

    /** Lets the map stand-in work for a while (a tenth every half second). */
    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void listsEveryCityNotYetDownloaded() {
        assertEquals(controller.get().getString(R.string.offlinemap),
                ((TextView) controller.get().findViewById(R.id.title)).getText().toString());
        assertEquals(12, list.getCount());
        assertEquals("北京市", ((TextView) row(0).findViewById(R.id.tv_city)).getText().toString());
        for (int i = 0; i < 12; i++) {
            assertEquals(null, percent(i));
            assertEquals(View.VISIBLE, row(i).findViewById(R.id.download_img).getVisibility());
        }
    }

    @Test
    public void downloadRisesToDoneAndCanBePausedResumedAndCancelled() {
        choose(2, 0);
        assertEquals("0%", percent(2));
        idle(1500);
        assertEquals("30%", percent(2));
        // Pause: nothing more arrives until it is resumed.
        choose(2, 0);
        idle(2000);
        assertEquals("30%", percent(2));
        choose(2, 0);
        idle(3000);
        assertEquals("90%", percent(2));
        idle(500);
        TextView done = (TextView) row(2).findViewById(R.id.tv_finishied);
        assertEquals(controller.get().getString(R.string.already_donwload_text), done.getText().toString());
        assertEquals(View.VISIBLE, done.getVisibility());
        assertEquals(null, percent(2));

        // Another city, cancelled through the menu after it began.
        choose(5, 0);
        idle(1000);
        assertEquals("20%", percent(5));
        choose(5, 1);
        assertEquals(null, percent(5));
        idle(1000);
        assertEquals(null, percent(5));
    }

    @Test
    public void leavingTheScreenPausesDownloadsAndReopeningKeepsThem() {
        row(1).findViewById(R.id.download_img).performClick();
        idle(5000);
        row(0).findViewById(R.id.download_img).performClick();
        idle(1000);
        controller.pause();
        idle(2000);
        assertEquals("20%", percent(0));
        controller.stop().destroy();
        open();
        assertEquals("20%", percent(0));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.tv_finishied).getVisibility());
        // The city now offers to continue.
        list.performItemClick(row(0), 0, 0);
        assertEquals(controller.get().getString(R.string.pending_continue_status_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
    }
}
