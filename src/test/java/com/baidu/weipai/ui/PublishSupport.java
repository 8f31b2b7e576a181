package com.baidu.weipai.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.baidu.sapi2.ui.LoginActivity;
import com.baidu.weipai.ConfigUtils;
import com.baidu.weipai.R;
import com.baidu.weipai.album.SelectedItemData;
import com.baidu.weipai.model.DBHelper;
import com.baidu.weipai.model.DraftEvent;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

/** What a user and the device do around the publishing screens: sign in, shoot, read the server. */
final class PublishSupport {

    private PublishSupport() {
    }

    /** Tests share one process: sign out, stop syncing, empty the draft box and the album selection. */
    static void freshDevice() throws Exception {
        ConfigUtils.getInstance().setUid("");
        ConfigUtils.getInstance().setShareSinaweibo(false);
        TableUtils.clearTable(OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DBHelper.class)
                .getConnectionSource(), DraftEvent.class);
        SelectedItemData.paths.clear();
        SelectedItemData.bitmaps.clear();
        SelectedItemData.itemIndex = 0;
    }

    /** Taps the take-photo tab (signing in as user when the app asks) and returns its popup. */
    static View takePhotoPopup(HomeActivity home, String user) {
        tap(home.findViewById(R.id.takephoto));
        IntentForResult login = shadowOf(home).peekNextStartedActivityForResult();
        if (login != null && login.intent.getComponent().getClassName().equals(LoginActivity.class.getName())) {
            signIn(home, user);
            tap(home.findViewById(R.id.takephoto));
        }
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    static void tap(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Answers the sign-in screen that from has just opened. */
    static void signIn(Activity from, String user) {
        IntentForResult login = shadowOf(from).getNextStartedActivityForResult();
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(user);
        form.getChildAt(1).performClick();
        shadowOf(from).receiveResult(login.intent, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    /** Plays the camera that from has just opened: writes a picture where the app asked for it. */
    static File answerCamera(Activity from, int color) throws Exception {
        IntentForResult shot = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        File file = new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        writeJpeg(file, color);
        shadowOf(from).receiveResult(shot.intent, Activity.RESULT_OK, null);
        return file;
    }

    static void writeJpeg(File file, int color) throws Exception {
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Asks the server stand-in what the app's screens would ask it. */
    static JSONObject server(String call) throws Exception {
        try (InputStream in = new URL("http://api.example/photo/" + call).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }
}
