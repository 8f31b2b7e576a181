/*
 * Drives the photo server over plain HTTP as other accounts would, so that tests can set up events
 * and inbox state before opening a screen. Every request goes through post, which sends a body
 * with a content type and parses the reply as one JSON object. call builds form bodies on top of
 * post. publish chains an image upload into an event, and readInbox reads the inbox and then marks
 * it. signIn makes no request and only writes the account into ConfigUtils.
 */
package com.baidu.weipai.ui;

import android.graphics.Bitmap;

import com.baidu.weipai.ConfigUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/** What other phones do on the server stand-in, with plain HTTP: publish, comment, like, read. */
final class ServerData {
    static final String ALICE = "BDUSS-alice-7f3a9c21e5";
    static final String BOB = "BDUSS-bob-2d84b0f6a1";
    static final String CAROL = "BDUSS-carol-c95e13a7d4";

    private ServerData() {
    }

    /**
     * An HTTP error status makes getInputStream throw, so a failing request fails the test instead
     * of returning a partial object.
     */
    private static JSONObject post(String name, String type, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.example/photo/" + name).openConnection();
        // Enabling output makes HttpURLConnection send the body as a POST.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** Calls name with the form fields given as name, value, name, value... */
    static JSONObject call(String name, String... fields) throws Exception {
        // Pairs are joined as name=value with & between them, and only the values are URL-encoded.
        // For example, call("x", "a", "1 2", "b", "c") sends a=1+2&b=c. An odd number of fields
        // throws on the unpaired last name.
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                    .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        return post(name, "application/x-www-form-urlencoded", form.toString().getBytes("UTF-8"));
    }

    /** Publishes a one-colour picture at Tiananmen; returns the event id. */
    static int publish(String bduss, String text, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        // The upload answers with a "pic" reference, and addevent takes that reference in place of
        // the image bytes.
        String pic = post("addpic", "application/octet-stream", jpeg.toByteArray()).getString("pic");
        return call("addevent", "pic", pic, "BDUSS", bduss, "text", text, "loc_x", "116.4039",
                "loc_y", "39.9152").getInt("event_id");
    }

    /** Marks every unread inbox message of this account read. */
    static void readInbox(String bduss) throws Exception {
        JSONArray messages = call("getinbox", "BDUSS", bduss, "msg_id", "0").getJSONArray("messages");
        // The id list starts with "0", so an empty inbox still sends "0". With messages 5 and 7 it
        // sends "0,5,7".
        StringBuilder ids = new StringBuilder("0");
        for (int i = 0; i < messages.length(); i++) {
            ids.append(',').append(messages.getJSONObject(i).getInt("msg_id"));
        }
        call("setinboxread", "BDUSS", bduss, "msg_ids", ids.toString());
    }

    /**
     * Sets uid, name and BDUSS directly, so the app acts as signed in without any sign-in screen.
     */
    static void signIn(String uid, String name, String bduss) {
        ConfigUtils config = ConfigUtils.getInstance();
        config.setUid(uid);
        config.setUname(name);
        config.setBduss(bduss);
    }
}
