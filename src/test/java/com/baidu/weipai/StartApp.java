/*
 * Drives the real home screen under Robolectric with native graphics, waits for the hot-photo grid
 * and, if it has rows, for its first picture, then prints every shown non-empty text and writes
 * the window to a PNG. If the app started a service, that service is run and the title and message
 * of its alert dialog are printed. Nothing is asserted, so the run fails only on a timeout from
 * waitFor or an exception.
 */
package com.baidu.weipai;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.weipai.service.DownloadService;
import com.baidu.weipai.ui.HomeActivity;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as the launcher does and prints what its first screen shows; the screen is saved
 * as target/start-screen.png. Run: stubs/with-server.sh mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        GridView grid = ((PullToRefreshGridView) home.findViewById(R.id.pull_refresh_recommend_grid_view))
                .getRefreshableView();
        // The hot photos have come when the loading dialog has gone again, their pictures a little later.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        // An empty grid has no child 0, so waiting on its first cell's picture would throw inside
        // the condition; the picture wait is skipped then.
        if (grid.getCount() > 0) {
            TestSupport.waitFor(() -> ((ImageView) grid.getChildAt(0).findViewById(R.id.image))
                    .getDrawable() instanceof BitmapDrawable);
        }
        View root = home.getWindow().getDecorView();
        System.out.println("Hot photos shown: " + grid.getCount());
        printTexts(root);
        // The bitmap takes the decor view's laid-out size, and native graphics mode makes draw()
        // put real pixels into it.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the result.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");

        // A newer version on the server starts the update service, which asks the user.
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // getNextStartedService removes and returns the first queued service intent, or null when
        // none was started, in which case no dialog is looked for.
        if (update != null) {
            // create() then startCommand(flags 0, start id 1) runs the service on the very intent
            // the app sent.
            Robolectric.buildService(DownloadService.class, update).create().startCommand(0, 1);
            ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            System.out.println("Dialog: " + dialog.getTitle() + "\n" + dialog.getMessage());
        }
    }

    /**
     * Depth-first walk of the view tree; buttons and edit fields extend TextView, so their labels
     * are printed too.
     */
    private static void printTexts(View v) {
        // isShown also requires every ancestor to be visible, so text on hidden panels is left
        // out.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
