/*
 * Writes each uncaught exception to a file in app storage, then hands the crash to the handler
 * that was installed before it. uploadCrashInfoToServer later posts the file's text. The file is
 * deleted only from the loader's success callback, when the answer's error_no is 0. A failed
 * request or a malformed answer leaves the file in place for the next call.
 */
package com.baidu.weipai;

import com.baidu.weipai.loader.InfoLoader;
import com.baidu.weipai.loader.LoaderListener;
import com.baidu.weipai.loader.PostAppCrashInfoLoader;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the text of an uncaught exception in the app's files, then lets the previous handler
 * end the app. The stored text is sent on the next start and dropped once the server took it.
 */
public class AppCrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String CRASH_FILE = "crash.log";
    private static AppCrashHandler instance;

    /**
     * Captured on first getInstance. If it is null, the crash is only written to the file and
     * nothing else runs.
     */
    private final Thread.UncaughtExceptionHandler previous;

    private AppCrashHandler() {
        previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    public static synchronized AppCrashHandler getInstance() {
        if (instance == null) {
            instance = new AppCrashHandler();
        }
        return instance;
    }

    private static File crashFile() {
        return new File(AppContext.getAppContext().getFilesDir(), CRASH_FILE);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            // Append mode, so crashes from several runs pile up in one file until an upload
            // succeeds. Each one starts with its thread's name.
            PrintWriter out = new PrintWriter(new FileWriter(crashFile(), true));
            out.println("thread " + thread.getName());
            ex.printStackTrace(out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }

    public void uploadCrashInfoToServer() {
        final File file = crashFile();
        if (!file.exists()) {
            return;
        }
        final String text;
        try {
            // Reads the whole file as UTF-8, which is Android's default charset, the one
            // FileWriter used to write it.
            text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        PostAppCrashInfoLoader loader = new PostAppCrashInfoLoader();
        loader.addArg("log", text);
        loader.addLoaderListener(new LoaderListener() {
            public void onStartLoad(InfoLoader loader) {
            }

            public void onFinishLoad(InfoLoader loader) {
            }

            public void onSuccess(InfoLoader loader, String response) {
                try {
                    // A reply without error_no gives -1, which keeps the file so the next call
                    // sends it again.
                    if (new JSONObject(response).optInt("error_no", -1) == 0) {
                        file.delete();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            public void onFailure(InfoLoader loader, String error) {
            }
        });
        loader.load();
    }
}
