/*
 * Wraps HttpURLConnection for the app's requests. A caller configures an instance with
 * setHttpMethod, setHttpUrl, setParams and, optionally, addCookieHeader, then calls doAction.
 * doAction URL-encodes the params, sends them as a query string or as a form body, and reads the
 * whole reply as UTF-8 text. Static helpers check connectivity, build the cookie string and
 * download a single picture. Both request paths use the same connect and read timeouts.
 */
package com.baidu.weipai.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Network helpers; an instance sends one form (GET query or POST body) with an optional cookie
 * and returns the reply text.
 */
public class NetUtils {
    /**
     * Applied to both the connect and the read, so a stalled server fails the call with an
     * IOException after 30 s instead of waiting.
     */
    private static final int TIME_OUT_MS = 30000;

    /**
     * Any value other than "post", compared without case, makes doAction send a GET.
     */
    private String httpMethod = "get";
    private String httpUrl;
    private Map<String, String> params;
    private String cookie;

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that counts as
        // unavailable.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String generateBDUSSCookieItemString(String bduss) {
        // For example, a value of "abc" gives "BDUSS=abc", ready to pass to addCookieHeader or
        // addCookieToHeader.
        return "BDUSS=" + bduss;
    }

    /**
     * Fetches and decodes a picture; null when the server gives no picture.
     */
    public static Bitmap getHttpPressedBitmapStream(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIME_OUT_MS);
        conn.setReadTimeout(TIME_OUT_MS);
        try {
            // Any status other than 200 returns null without reading the body. decodeStream also
            // returns null when the bytes are not a decodable image.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } finally {
            // Runs on both return paths and on exceptions, so the connection is released either
            // way.
            conn.disconnect();
        }
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public void setHttpUrl(String httpUrl) {
        this.httpUrl = httpUrl;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public void addCookieHeader(String cookie) {
        this.cookie = cookie;
    }

    public String doAction() throws IOException {
        // Builds key=value pairs joined by "&". For example, {q: "a b", n: "1"} becomes
        // "q=a+b&n=1", and a null value leaves just "key=". Pair order follows the map's iteration
        // order.
        StringBuilder form = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=');
                if (e.getValue() != null) {
                    form.append(URLEncoder.encode(e.getValue(), "UTF-8"));
                }
            }
        }
        boolean post = "post".equalsIgnoreCase(httpMethod);
        // For GET with params, the form is appended after a "?" added here. For POST, or when
        // there are no params, httpUrl is used unchanged. httpUrl must be set before this call.
        String url = post || form.length() == 0 ? httpUrl : httpUrl + "?" + form;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIME_OUT_MS);
        conn.setReadTimeout(TIME_OUT_MS);
        // Request headers must be set before getOutputStream or getInputStream opens the
        // connection.
        if (cookie != null) {
            conn.setRequestProperty("Cookie", cookie);
        }
        try {
            if (post) {
                // setDoOutput has to come before getOutputStream. Writing the body here sends the
                // form ahead of the read below.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(form.toString().getBytes("UTF-8"));
                out.close();
            }
            // getInputStream throws an IOException for error statuses, so a failed request reaches
            // the caller as an exception, not as reply text.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // Copies the reply in 4 KB chunks until the stream ends. The whole reply is buffered
            // before it is decoded, so a multi-byte UTF-8 character split across two chunks still
            // decodes correctly.
            while ((len = in.read(buffer)) != -1) {
                reply.write(buffer, 0, len);
            }
            in.close();
            return reply.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
