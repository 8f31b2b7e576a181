// Stand-in for the share SDK's SocialShare: every share goes through at once and is reported on the main looper; not the real SDK.
package com.baidu.cloudsdk.social.share;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.baidu.cloudsdk.IBaiduListener;

import org.json.JSONArray;

import java.util.Arrays;

public class SocialShare {
    public enum Theme {
        DARK
    }

    private static SocialShare instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized SocialShare getInstance(Context context) {
        if (instance == null) {
            instance = new SocialShare();
        }
        return instance;
    }

    // Drops the shared instance.
    public static synchronized void clean() {
        instance = null;
    }

    // Nothing is shown over the app, so no parent view is kept.
    public void setParentView(View parentView) {
    }

    // The last argument changes nothing here. Several media types answer with the list of them.
    public void share(ShareContent content, final String[] mediaTypes, final IBaiduListener listener, boolean flag) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(new JSONArray(Arrays.asList(mediaTypes)));
            }
        });
    }

    public void share(ShareContent content, String mediaType, IBaiduListener listener, boolean flag) {
        complete(listener);
    }

    // The share menu is taken as answered at once.
    public void show(View parent, ShareContent content, Theme theme, IBaiduListener listener) {
        complete(listener);
    }

    private void complete(final IBaiduListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete();
            }
        });
    }
}
