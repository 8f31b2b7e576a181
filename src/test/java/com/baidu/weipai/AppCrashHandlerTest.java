package com.baidu.weipai;

import static com.baidu.weipai.TestSupport.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import com.baidu.weipai.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A crash is stored, sent with the next start's upload and dropped once the server took it, so it
 * is sent once. Needs the server stand-in (stubs/with-server.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class AppCrashHandlerTest {

    @Test
    public void crashStoredThenSentOnce() throws Exception {
        final File stored = new File(AppContext.getAppContext().getFilesDir(), "crash.log");
        AppCrashHandler handler = AppCrashHandler.getInstance();
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom 42"));
        assertTrue(new String(Files.readAllBytes(stored.toPath()), "UTF-8").contains("boom 42"));

        Robolectric.buildActivity(HomeActivity.class).setup(); // the next start sends it
        waitFor(() -> !stored.exists());

        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("second"));
        assertFalse(new String(Files.readAllBytes(stored.toPath()), "UTF-8").contains("boom 42"));
    }
}
