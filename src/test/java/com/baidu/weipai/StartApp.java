package com.baidu.weipai;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.weipai.ui.HomeActivity;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher would (run with stubs/with-server.sh mvn -q test -Dtest=StartApp):
 * prints what the first screen shows and saves it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final GridView grid = ((PullToRefreshGridView) home.findViewById(R.id.pull_refresh_recommend_grid_view))
                .getRefreshableView();
        waitQuietly(() -> grid.getCount() > 0 || home.findViewById(R.id.refresh_now).isShown());
        waitQuietly(() -> grid.getChildCount() > 0
                && ((ImageView) grid.getChildAt(0).findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
        View root = home.getWindow().getDecorView();
        System.out.println("Hot photos shown: " + grid.getCount());
        printTexts(root);
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }

    private static void waitQuietly(Callable<Boolean> condition) throws Exception {
        try {
            TestSupport.waitFor(condition);
        } catch (AssertionError e) {
            System.out.println("Still waiting after ten seconds; showing the screen as it is");
        }
    }

    private static void printTexts(View v) {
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
