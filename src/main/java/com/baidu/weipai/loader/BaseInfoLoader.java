/*
 * Sends one configurable HTTP request through a single AsyncHttpClient shared by every loader,
 * while subclasses only preset the relative path and method. Callers fill params with addArg or
 * addArgs, register listeners, then call a load variant. The anonymous handler relays the client's
 * start, success, failure and finish callbacks to every listener. Successful bodies have a leading
 * BOM stripped, and a null body is turned into a failure.
 */
package com.baidu.weipai.loader;

import android.content.Context;
import android.util.Log;

import com.baidu.weipai.AppContext;
import com.baidu.weipai.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BaseInfoLoader implements InfoLoader {

    private static final String TAG = BaseInfoLoader.class.getSimpleName();
    private static final String baseUrl = "http://api.example/photo/";
    private static final String COOKIE_CONTENT_KEY = "cookie";
    private static final int TIME_OUT_MS = 30000;
    /**
     * Static, so the timeout set below and any header from addCookieToHeader apply to requests
     * from all loaders alike.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    static {
        client.setTimeout(TIME_OUT_MS);
    }

    /**
     * Application context, used only to look up the failure text when a success body is null.
     */
    private static Context context = null;

    static {
        context = AppContext.getAppContext();
    }

    private List<LoaderListener> listeners = new ArrayList<LoaderListener>();
    /**
     * Accumulates arguments across calls and is reused by repeated loads on the same instance
     * until clearArgs swaps in a fresh one.
     */
    protected RequestParams params = new RequestParams();
    protected RequestMethod method = RequestMethod.POST;
    protected String relativeUrl;

    /**
     * Bridges client callbacks to the protected hooks below, so a subclass can override those
     * hooks.
     */
    private AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {

        @Override
        public void onFailure(Throwable error, String content) {
            BaseInfoLoader.this.onFailure(content);
        }

        @Override
        public void onFinish() {
            BaseInfoLoader.this.onFinish();
        }

        @Override
        public void onStart() {
            BaseInfoLoader.this.onStart();
        }

        @Override
        public void onSuccess(String content) {
            BaseInfoLoader.this.onSuccess(content);
        }
    };

    @Override
    public void addArgs(Map<String, String> args) {
        if (args != null) {
            Set<String> keys = args.keySet();
            for (String key : keys) {
                params.put(key, args.get(key));
            }
        }
    }

    @Override
    public void addArg(String key, String value) {
        params.put(key, value);
    }

    /**
     * The declared FileNotFoundException comes from RequestParams.put when it is given a file.
     */
    public void addArg(String key, File file) throws FileNotFoundException {
        params.put(key, file);
    }

    @Override
    public void addCookieToHeader(String cookieContent) {
        // The header lands on the shared client, so later requests from any loader carry it too.
        if (client != null) {
            client.addHeader(COOKIE_CONTENT_KEY, cookieContent);
        }
    }

    @Override
    public void addLoaderListener(LoaderListener listener) {
        if (listener != null) {
            if (listeners == null) {
                listeners = new ArrayList<LoaderListener>();
            }
            listeners.add(listener);
        }
    }

    public void clearArgs() {
        params = null;
        params = new RequestParams();
    }

    @Override
    public void removeLoaderListener(LoaderListener listener) {
        if (listeners != null && listener != null) {
            listeners.remove(listener);
        }
    }

    @Override
    public void load(String url) {
        // Adds the platform parameter, then always issues a GET to the exact url given, ignoring
        // method and relativeUrl.
        if (params != null) {
            params.put("platform", "6666");
        }
        client.get(url, params, handler);
    }

    /**
     * 加载信息
     */
    @Override
    public void load() {
        if (params != null) {
            params.put("platform", "6666");
        }
        // Target is baseUrl plus relativeUrl, e.g. "addevent" for AddPhotoLoader. If method is
        // null neither branch runs, yet the URL is still logged below.
        if (method == RequestMethod.GET) {
            client.get(baseUrl + relativeUrl, params, handler);
            Log.d(TAG, "GET method");
        } else if (method == RequestMethod.POST) {
            client.post(baseUrl + relativeUrl, params, handler);
            Log.d(TAG, "POST method");
        }
        Log.d(TAG, AsyncHttpClient.getUrlWithQueryString(baseUrl + relativeUrl, params));
    }

    /**
     * 加载信息
     */
    @Override
    public void load(Context context) {
        if (params != null) {
            params.put("platform", "6666");
        }
        // Same as load(), but the request is tagged with context, so cancel(context) can stop it
        // later.
        if (method == RequestMethod.GET) {
            client.get(context, baseUrl + relativeUrl, params, handler);
        } else if (method == RequestMethod.POST) {
            client.post(context, baseUrl + relativeUrl, params, handler);
        }
    }

    @Override
    public boolean needEncode() {
        return true;
    }

    /**
     * 取消加载信息
     */
    @Override
    public boolean cancel(Context context) {
        // Cancels requests tagged with this context, interrupting running ones (true); the result
        // is always false.
        client.cancelRequests(context, true);
        return false;
    }

    @Override
    public void setRequestMethod(RequestMethod method) {
        this.method = method;
    }

    @Override
    public void setRelativeUrl(String url) {
        this.relativeUrl = url;
    }

    /**
     * The hooks below are called by handler, and each forwards to the listeners in the order they
     * were registered.
     */
    protected void onStart() {
        for (LoaderListener l : listeners) {
            l.onStartLoad(this);
        }
    }

    protected void onFinish() {
        for (LoaderListener l : listeners) {
            l.onFinishLoad(this);
        }
    }

    protected void onFailure(String response) {
        for (LoaderListener l : listeners) {
            l.onFailure(this, response);
        }
    }

    protected void onSuccess(String response) {
        // A null body goes to onFailure with a localized message instead of reaching onSuccess.
        if (response == null) {
            onFailure(context.getString(R.string.request_server_failed_text));
        } else {
            for (LoaderListener l : listeners) {
                l.onSuccess(this, removeBOM(response));
            }
        }
    }

    /**
     * 去掉json字符串开头的BOM
     */
    public static String removeBOM(String in) {
        return (in != null && in.startsWith("\uFEFF")) ? in.substring(1) : in;
    }
}
